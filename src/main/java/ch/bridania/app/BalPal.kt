package ch.bridania.app

/**
 * Holds six Int values, fixed once the object is constructed.
 */
class BalPal(val ink: Int, val muted: Int, val beam: Int, val pan: Int, val sys: Int, val dia: Int)
