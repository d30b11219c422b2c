package ch.bridania.app

// Talk-to-add: the routing verdict for one spoken phrase.
enum class Talk { APPOINTMENT, PRESSURE, WEIGHT, LAB, CARD }
