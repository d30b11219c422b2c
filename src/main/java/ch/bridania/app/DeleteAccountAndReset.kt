package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

// The delete-account SIDE EFFECT: delete the account on the server, wipe all
// on-device state (every saved agenda/cards/diet/steps file), then uninstall the
// app itself. If anything FAILS, stay put and surface the error so they can retry.
internal suspend fun deleteAccountAndReset(
    pid: String,
    ctx: Context,
    prefs: SharedPreferences,
    readings: SnapshotStateList<Reading>,
    meState: MutableState<Me?>,
    personIdState: MutableState<String?>,
) {
    // The server delete runs first, so if it throws, nothing on the device has been wiped yet and
    // the user can retry with the same data.
    try {
        // 1) Server side first.
        Repo.deleteAccount(pid)
        // 2) Wipe every on-device store for this account - including the saved agenda.
        AgendaStore.save(ctx, emptyList())
        Cards.clear(ctx)
        DietStore.clear(ctx)
        StepsLog.clear(ctx)
        // Only these two keys are removed, and other preferences stay. apply() writes in the
        // background.
        prefs.edit().remove("personId").remove("googleEmail").apply()
        readings.clear()
        meState.value = null
        personIdState.value = null
        // 3) Uninstall the app.
        uninstallSelf(ctx)
    } catch (e: Exception) {
        // Exceptions with a null message fall back to the generic error text.
        ctx.toast(e.message ?: t(R.string.err_generic))
    }
}
