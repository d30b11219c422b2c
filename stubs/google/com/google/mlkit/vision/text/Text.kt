// Stands in for ML Kit's recognised Text (text-recognition): blocks of lines, each line with its box.
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?) {
        /** The box's corners clockwise from top left (tesseract's boxes are upright). */
        val cornerPoints: Array<Point>? = boundingBox?.let {
            arrayOf(Point(it.left, it.top), Point(it.right, it.top), Point(it.right, it.bottom), Point(it.left, it.bottom))
        }
    }
}
