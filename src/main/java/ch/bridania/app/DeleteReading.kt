/*
 * Deletes one BP reading on the server by person id and reading id, then confirms with a toast and
 * reloads the shared screen state.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

// The delete SIDE EFFECT: remove one BP row, then reload.
internal suspend fun deleteReading(pid: String, r: Reading, ctx: Context, scope: CoroutineScope, personIdState: MutableState<String?>, readings: SnapshotStateList<Reading>, prefs: SharedPreferences, loadingState: MutableState<Boolean>, meState: MutableState<Me?>, messageState: MutableState<String?>) {
    try {
        // Runs in order, so a delete that throws skips both the confirmation and the reload.
        Repo.delete(pid, r.id); ctx.toast(t(R.string.deleted)); reload(scope, personIdState, readings, ctx, prefs, loadingState, meState, messageState)
    } catch (e: Exception) {
        // An error with no message falls back to the generic error text.
        ctx.toast(e.message ?: t(R.string.err_generic))
    }
}
