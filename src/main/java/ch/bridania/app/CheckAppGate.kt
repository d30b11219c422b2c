package ch.bridania.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Server status on resume: server address and successor, Android floor, app gate, and a
// notice for the user (title to text), shown once per notice id.
fun checkAppGate(scope: CoroutineScope, prefs: SharedPreferences, userNotice: MutableState<Pair<String, String>?>): Job =
    scope.launch {
        try {
            val s = Api.call("GET", "/v1/status", null, null)
            // A status answer means this app version is not disabled (Api sets it on "app_disabled").
            AppGate.disabled = false
            withContext(Dispatchers.IO) { Server.learn(s) }
            AndroidSupport.learn(s)
            val n = s.optJSONObject("notice") ?: return@launch
            val id = n.optString("id")
            if (id.isEmpty() || prefs.getString("noticeSeen", null) == id) return@launch
            val p = n.optString("title") to n.optString("text")
            UserNotice.latest = p
            userNotice.value = p
            prefs.edit().putString("noticeSeen", id).apply()
        } catch (_: ApiException) {
        } catch (e: Exception) { ErrorReport.report("Gate/status", e) }
    }
