/*
 * Compresses a monitor photo to JPEG, posts it as Base64 to /v1/scan and maps the reply to a
 * MonitorScan.Result.
 */
package ch.bridania.app

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The monitor photo is read by the server's AI: two numbers, or the reason for a new photo.
object AiScan {
    suspend fun read(pid: String, bmp: Bitmap): MonitorScan.Result {
        // Compression runs on the Default dispatcher, off the caller's thread, at JPEG quality 90.
        val jpeg = withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
        val r = try {
            Api.call("POST", "/v1/scan", JSONObject().put("photo", Base64.encodeToString(jpeg, Base64.NO_WRAP)), pid)
        } catch (e: ApiException) {
            // API failures become a retake request with the reason "ai_network" or "ai_error"
            // instead of throwing.
            return MonitorScan.Result.Retake(if (e.code == "network") "ai_network" else "ai_error")
        }
        // A "retake" field wins over any values. Otherwise sys and dia must be integers (getInt
        // throws when either is missing), and "by" falls back to "ai".
        r.optStr("retake")?.let { return MonitorScan.Result.Retake(it) }
        return MonitorScan.Result.Values(r.getInt("sys"), r.getInt("dia"), r.optString("by", "ai"))
    }
}
