/*
 * Sends JSON requests to the backend at the base address held by Server, and signs each one with
 * Keys over the method, path, timestamp and body hash. call wraps once and retries a single time
 * after a successful Server.recover(). once does the HTTP exchange on the IO dispatcher, turns
 * every failure into an ApiException code and raises AppGate flags. device is shared state that is
 * sent with every request while it is set.
 */
package ch.bridania.app

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// HTTP verso il backend con richiesta firmata:
// firma = Keys.sign("METODO\nPATH\nTS\nSHA256(body)").
object Api {
    /**
     * When non-null, it is sent as the X-Device header; null leaves the header out.
     */
    var device: String? = null
    val base: String get() = Server.base

    /**
     * Lowercase hex of the digest; a request without a body hashes the empty byte array.
     */
    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // Tentativo col base corrente; su errore di rete o risposta "foreign" chiede a Server.recover()
    // e, se va a buon fine, ripete UNA volta. Gli altri errori propagano.
    suspend fun call(method: String, path: String, body: JSONObject?, personId: String?): JSONObject {
        return try {
            once(method, path, body, personId)
        } catch (e: ApiException) {
            if (e.code == "network" || e.foreign) {
                // A false result rethrows the first exception; if the retry fails too, that error
                // propagates with no further recovery.
                if (Server.recover()) once(method, path, body, personId) else throw e
            } else throw e
        }
    }

    private suspend fun once(method: String, path: String, body: JSONObject?, personId: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // The same bytes are hashed for the signature and written as the body, so what is
            // signed matches what is sent.
            val bodyBytes = body?.toString()?.toByteArray() ?: ByteArray(0)
            // The same string is signed and sent as X-Ts.
            val ts = System.currentTimeMillis().toString()
            val payload = "$method\n$path\n$ts\n${sha256Hex(bodyBytes)}".toByteArray()
            val sig = Keys.sign(payload)
            // A malformed base+path becomes "network", which call treats as retryable.
            val conn = try { URL("$base$path").openConnection() as HttpURLConnection }
                       catch (e: Exception) { throw ApiException("network") }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15000
                conn.readTimeout = 120000
                conn.setRequestProperty("X-Ts", ts)
                conn.setRequestProperty("X-Sig", sig)
                conn.setRequestProperty("X-Lang", appLocale().language)
                conn.setRequestProperty("X-App-Version", "236")
                conn.setRequestProperty("X-Android", Build.VERSION.SDK_INT.toString())
                personId?.let { conn.setRequestProperty("X-Person", it) }
                device?.let { conn.setRequestProperty("X-Device", it) }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(bodyBytes) }
                }
                // Reading responseCode sends the request; I/O errors thrown here become "network"
                // in the catch below.
                val code = conn.responseCode
                // errorStream can be null; then, as with a non-JSON body, obj is empty, so a 2xx
                // with no body returns {}.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val obj = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                if (code !in 200..299) {
                    // Risposta senza "code" (non JSON o non dell'API): "foreign" = candidato failover.
                    // 4xx → "generic", 5xx → "server".
                    if (!obj.has("code")) throw ApiException(if (code >= 500) "server" else "generic", foreign = true)
                    val c = obj.optString("code", if (code >= 500) "server" else "generic")
                    // The flags are only set to true here, and the exception is still thrown after
                    // setting them.
                    if (c == "app_disabled") AppGate.disabled = true
                    if (c == "sub_expired") AppGate.subExpired = true
                    throw ApiException(c)
                }
                obj
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                throw ApiException("network")
            } finally {
                // Runs on every path, after the response body has been read.
                conn.disconnect()
            }
        }
}
