package ch.bridania.app

/**
 * One piece of recognized text on the paper, with its position in the picture.
 *
 * Y runs from top to bottom. So zero is the top of the sheet.
 */
data class DietLine(
    val text: String,
    val x: Int,
    val y: Int,
    val h: Int = 10,
    val right: Int = -1
) {
    /**
     * Does this line sit at the very edge of the picture?
     *
     * Then it has probably been cut off, and we then write "[EDGE]" in front of it.
     */
    val atEdge get() = x <= 4 || right >= 996 || y <= 2 || y + h >= 998
}
