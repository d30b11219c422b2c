package ch.bridania.app

/** Why a card was refused. */
enum class CardRefusal { PAYMENT, IDENTITY }
