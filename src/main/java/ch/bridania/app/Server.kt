package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Which server this app talks to. A server names itself ("api") and a possible
// successor ("next") in its reply to /v1/where. Redirects are not followed.
object Server {
    private const val DEFAULT = "https://health-server.example"

    private var prefs: SharedPreferences? = null

    // Current server address
    @Volatile var base: String = DEFAULT.trimEnd('/')
        private set

    // Successor address announced by the server; empty if none
    @Volatile private var next: String = "".trimEnd('/')

    fun init(ctx: Context) {
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences("server", Context.MODE_PRIVATE)
        prefs!!.getString("api", null)?.takeIf { ok(it) }?.let { base = it }
        prefs!!.getString("next", null)?.takeIf { ok(it) }?.let { next = it }
    }

    // https only; bare host without path, query or userinfo
    private fun ok(u: String): Boolean = try {
        val x = URL(u)
        x.protocol == "https" && x.host.isNotEmpty() && x.query == null &&
            (x.path.isNullOrEmpty() || x.path == "/") &&
            x.userInfo == null
    } catch (_: Exception) { false }

    // One server's identity. Null means it is not answering or is not a
    // hint365 server
    internal fun where(at: String): JSONObject? = try {
        val c = URL(at + "/v1/where").openConnection() as HttpURLConnection
        c.connectTimeout = 8_000; c.readTimeout = 8_000
        c.instanceFollowRedirects = false
        try {
            if (c.responseCode != 200) null
            else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                .takeIf { it.optString("service") == "hint365" }
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    // Switches to cand only if it answers as our service and names itself as
    // "api", or, when the old server is gone, names itself as "next".
    internal fun moveTo(cand: String, oldGone: Boolean = false): Boolean {
        if (!ok(cand) || cand == base) return false
        val st = where(cand) ?: return false
        if (st.optString("api").trimEnd('/') != cand) {
            val claim = st.optString("next").trimEnd('/')
            if (!oldGone || claim != cand) return false
        }
        base = cand
        val m = st.optString("next").trimEnd('/')
        next = if (!ok(m) || m == cand) "" else m
        prefs?.edit()?.putString("api", base)?.putString("next", next)?.apply()
        return true
    }

    // Takes "next" and "api" from the current server's status. "next" is
    // stored on its own; a different "api" triggers a checked move.
    fun learn(status: JSONObject): Boolean {
        val m = status.optString("next").trimEnd('/')
        if (ok(m) && m != next) {
            next = m
            prefs?.edit()?.putString("next", m)?.apply()
        }
        val home = status.optString("api").trimEnd('/')
        return ok(home) && home != base && moveTo(home)
    }

    // When the current server does not answer, tries the known successor and
    // the default address. True only if the app moved to another server.
    suspend fun recover(): Boolean = withContext(Dispatchers.IO) {
        where(base) == null &&
            listOf(next, DEFAULT.trimEnd('/'), "".trimEnd('/')).distinct()
                .any { moveTo(it, oldGone = true) }
    }
}
