// Stands in for ML Kit text recognition (TextRecognition, TextRecognizer): real OCR by Debian's tesseract.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import ch.bridania.stubs.DirectTask
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    /** Writes the picture to a temporary PNG and reads `tesseract <png> stdout tsv` on a worker thread. */
    fun process(image: InputImage): Task<Text> = DirectTask.later {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val tsv = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IOException("tesseract exit ${p.exitValue()}")
            parse(tsv)
        } finally { png.delete() }
    }

    fun close() {}

    /** TSV columns: level page block par line word left top width height conf text; level 4 = line,
     *  5 = word. Lines without words are dropped. */
    private fun parse(tsv: String): Text {
        val boxes = HashMap<List<Int>, Rect>()
        val words = LinkedHashMap<List<Int>, MutableList<String>>()
        tsv.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }.forEach { c ->
            val n = c.take(10).map { it.toInt() }
            when (n[0]) {
                4 -> boxes[n.subList(2, 5)] = Rect(n[6], n[7], n[6] + n[8], n[7] + n[9])
                5 -> if (c[11].isNotBlank()) words.getOrPut(n.subList(2, 5)) { mutableListOf() }.add(c[11].trim())
            }
        }
        val blocks = words.entries.groupBy({ it.key[0] }) { (k, ws) -> Text.Line(ws.joinToString(" "), boxes[k]) }
            .values.map { Text.TextBlock(it) }
        return Text(blocks.flatMap { it.lines }.joinToString("\n") { it.text }, blocks)
    }
}
