package ch.bridania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One stored card: the picked [uri] it came from, its kind, name and picture. */
data class Card(val uri: Uri, val kind: String, val name: String, val file: File)

/** The cards the user keeps: pictures in the app's files, listed in "battito" under "cards". */
object Cards {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    private fun dir(ctx: Context) = File(ctx.filesDir, "cards").apply { mkdirs() }

    /** The app's copy of a picked file: named after its uri, so it can be forgotten by the uri. */
    private fun copyOf(ctx: Context, uri: Uri) =
        File(dir(ctx), UUID.nameUUIDFromBytes(uri.toString().toByteArray()).toString() + ".jpg")

    private fun stored(ctx: Context): List<JSONObject> = try {
        JSONArray(prefs(ctx).getString("cards", "[]")).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
    } catch (_: Exception) { emptyList() }

    private fun write(ctx: Context, list: List<JSONObject>) =
        prefs(ctx).edit().putString("cards", JSONArray(list).toString()).apply()

    /** Copies the picked picture into the app, turns it upright and reads its text. */
    internal suspend fun read(ctx: Context, uri: Uri): Shot {
        val (tmp, _) = LabDocuments.copy(ctx, uri)
        val file = copyOf(ctx, uri)
        val bmp = withContext(Dispatchers.IO) {
            if (!tmp.renameTo(file)) { tmp.copyTo(file, true); tmp.delete() }
            LabDocuments.photo(file).first
        }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val text = try {
            suspendCoroutine<Text> { c ->
                recognizer.process(InputImage.fromBitmap(bmp, 0))
                    .addOnSuccessListener { c.resume(it) }.addOnFailureListener { c.resumeWithException(it) }
            }
        } finally { recognizer.close() }
        return Shot(bmp, text)
    }

    /** Why this card must not be kept (payment or identity card), or null. */
    internal fun refusal(shot: Shot): CardRefusal? = cardRefusal(shot.text.text)

    /** Keeps the card: its picture straightened and cut to card shape where that applies, stored as
     *  the copy of [uri] (replacing a card from the same uri). */
    internal suspend fun add(ctx: Context, kind: String, name: String, shot: Shot, uri: Uri) {
        withContext(Dispatchers.IO) {
            copyOf(ctx, uri).outputStream().use { cut(shot).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val key = uri.toString()
        write(ctx, stored(ctx).filter { it.optString("uri") != key } +
            JSONObject().put("uri", key).put("kind", kind).put("name", name))
    }

    /** The stored cards, oldest first. */
    fun list(ctx: Context): List<Card> = stored(ctx).map {
        val uri = Uri.parse(it.optString("uri"))
        Card(uri, it.optString("kind"), it.optString("name"), copyOf(ctx, uri))
    }.filter { it.file.exists() }

    /** Deletes the copy of [uri] and the card stored from it. */
    fun forget(ctx: Context, uri: Uri) {
        copyOf(ctx, uri).delete()
        val key = uri.toString()
        stored(ctx).let { all -> if (all.any { it.optString("uri") == key }) write(ctx, all.filter { it.optString("uri") != key }) }
    }

    fun clear(ctx: Context) {
        File(ctx.filesDir, "cards").deleteRecursively()
        prefs(ctx).edit().remove("cards").apply()
    }

    /** The picture turned by the shared tilt of its text lines, then cut to [cardFrame] around the text. */
    private fun cut(shot: Shot): Bitmap {
        val lines = shot.text.textBlocks.flatMap { it.lines }
        val tilt = cardTilt(lines.mapNotNull { l ->
            l.cornerPoints?.takeIf { it.size >= 2 }?.let { p -> lineAngle(p[0].x.toFloat(), p[0].y.toFloat(), p[1].x.toFloat(), p[1].y.toFloat()) }
        })
        var bmp = shot.bmp
        val turn = Matrix().apply { setRotate(-tilt, bmp.width / 2f, bmp.height / 2f) }
        // The turned picture starts at the turned bounds' top left.
        val bounds = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()).also { turn.mapRect(it) }
        if (tilt != 0f) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, turn, true)
        val pts = lines.mapNotNull { it.boundingBox }.flatMap { b ->
            listOf(b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom)
        }.map { it.toFloat() }.toFloatArray()
        if (pts.isEmpty()) return bmp
        turn.mapPoints(pts)
        val xs = pts.filterIndexed { i, _ -> i % 2 == 0 }.map { it - bounds.left }
        val ys = pts.filterIndexed { i, _ -> i % 2 == 1 }.map { it - bounds.top }
        val f = cardFrame(bmp.width.toFloat(), bmp.height.toFloat(), xs.min(), ys.min(), xs.max(), ys.max(), lines.size)
            ?: return bmp
        return Bitmap.createBitmap(bmp, f[0].toInt(), f[1].toInt(), (f[2] - f[0]).toInt(), (f[3] - f[1]).toInt())
    }
}
