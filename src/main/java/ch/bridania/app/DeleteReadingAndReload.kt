/*
 * Deletes one of pid's readings on the server and, only on success, toasts and calls reload with
 * the shared UI state.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

private suspend fun deleteReadingAndReload(
    pid: String, r: Reading, ctx: Context, scope: CoroutineScope,
    personId: MutableState<String?>, readings: SnapshotStateList<Reading>,
    prefs: SharedPreferences, loading: MutableState<Boolean>,
    me: MutableState<Me?>, message: MutableState<String?>
) {
    // A failed delete throws before the toast and reload, so the shown readings stay as they were,
    // and the exception message, or a generic text, is toasted.
    try { Repo.delete(pid, r.id); toast(ctx, t(R.string.deleted)); reload(scope, personId, readings, ctx, prefs, loading, me, message) }
    catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
