package ch.bridania.app

/**
 * One positioned word of a row in a PDF page — its text and the x-span it occupies on the page.
 */
data class PdfWord(val text: String, val x: Float, val x2: Float) {
    /**
     * Horizontal centre of the span, e.g. x 10 and x2 30 give 20.
     */
    val mid get() = (x + x2) / 2f
}
