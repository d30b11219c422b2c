/*
 * Deletes pid's account on the server, then clears the local card, diet and step stores, the
 * stored identity prefs and the in-memory UI state, and toasts the outcome.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun deleteAccount(
    pid: String, ctx: Context, prefs: SharedPreferences, readings: SnapshotStateList<Reading>,
    me: MutableState<Me?>, personId: MutableState<String?>
) {
    try {
        // If the server delete throws, no local clearing runs, so local data stays and only the
        // error toast is shown.
        Repo.deleteAccount(pid); Cards.clear(ctx); DietStore.clear(ctx); StepsLog.clear(ctx)
        prefs.edit().remove("personId").remove("googleEmail").apply()
        readings.clear(); me.value = null; personId.value = null
        toast(ctx, t(R.string.account_deleted))
    } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
