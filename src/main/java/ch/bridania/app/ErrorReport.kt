package ch.bridania.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// Unexpected errors go to the server, without the person; sending never throws.
object ErrorReport {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun report(where: String, e: Throwable) = send(e.javaClass.simpleName, where, crashRecord(e))

    fun send(code: String, where: String, detail: String) {
        scope.launch { post(code, where, detail) }
    }

    private suspend fun post(code: String, where: String, detail: String): Boolean = try {
        Api.call("POST", "/v1/errors", JSONObject().put("code", code).put("where", where).put("detail", detail), null)
        true
    } catch (_: Exception) { false }

    fun crashRecord(e: Throwable): String = e.stackTraceToString().take(4000)

    // The record MainActivity stored when the app crashed, sent at the next start; kept if it fails.
    fun sendPending(ctx: Context) {
        val prefs = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
        val rec = prefs.getString("pendingCrash", null) ?: return
        scope.launch { if (post("crash", "App/crash", rec)) prefs.edit().remove("pendingCrash").apply() }
    }
}
