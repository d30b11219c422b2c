package ch.bridania.app

// Negates the given flag.
private val invertBoolean: suspend (Boolean) -> Boolean = { flag -> !flag }
