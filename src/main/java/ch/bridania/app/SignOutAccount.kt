/*
 * Signs pid out on the server, then removes the stored personId and googleEmail, clears in-memory
 * readings and identity, and toasts the result.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun signOutAccount(
    pid: String, prefs: SharedPreferences, readings: SnapshotStateList<Reading>, ctx: Context,
    me: MutableState<Me?>, personId: MutableState<String?>
) {
    try {
        // If this throws, no local state is cleared and only the error is toasted.
        Repo.signOut(pid)
        // Unlike deleteAccount, the card, diet and step stores are kept.
        prefs.edit().remove("personId").remove("googleEmail").apply()
        readings.clear(); me.value = null; personId.value = null
        toast(ctx, t(R.string.signed_out))
    } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
