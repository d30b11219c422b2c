package ch.bridania.app

/** The colors one chart draws with, as color ints. */
class ChartPal(
    val bg: Int,
    val grid: Int,
    val text: Int,
    val outline: Int,
)
