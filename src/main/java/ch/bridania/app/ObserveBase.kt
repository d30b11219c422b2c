/*
 * Runs the app gate check and waits for it to finish, then reloads only if Server.base changed
 * during the check.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

suspend fun onObserveBase(scope: CoroutineScope, prefs: SharedPreferences, userNotice: MutableState<Pair<String, String>?>, loading: MutableState<Boolean>, personId: MutableState<String?>, readings: SnapshotStateList<Reading>, ctx: Context, me: MutableState<Me?>, message: MutableState<String?>) {
        // Captured before the gate check starts, so a change made during the check can be
        // detected.
        val before = Server.base
        val gate = checkAppGate(scope, prefs, userNotice)
        gate.join()
        // Reload when the server base changed while the gate check ran.
        if (Server.base != before && !loading.value) {
            // No reload is started while loading is already true.
            reload(scope, personId, readings, ctx, prefs, loading, me, message)
        }
}
