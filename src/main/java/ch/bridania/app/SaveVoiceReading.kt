package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

// The voice-save SIDE EFFECT: store the one reading and, on success, clear it, return
// to the tabs on the BP tab and reload; on error surface it and leave the value there
// to retry.
internal suspend fun saveVoiceReading(pid: String, sis: Int, dia: Int, ctx: Context, voiceAtState: MutableLongState, voiceState: MutableState<Pair<Int, Int>?>, screenState: MutableState<String>, tabState: MutableState<String>, scope: CoroutineScope, personIdState: MutableState<String?>, readings: SnapshotStateList<Reading>, prefs: SharedPreferences, loadingState: MutableState<Boolean>, meState: MutableState<Me?>, messageState: MutableState<String?>, voiceSavingState: MutableState<Boolean>) {
    try {
        // If this throws, voiceState keeps the pair, so the same values can be saved again.
        Repo.voice(pid, sis, dia, voiceAtState.longValue)
        Unused.used(ctx)
        ctx.toast(t(R.string.saved))
        // The value is cleared and the screen leaves only after the server has accepted the
        // reading.
        voiceState.value = null; screenState.value = "tabs"; tabState.value = Tab.BP.key; reload(scope, personIdState, readings, ctx, prefs, loadingState, meState, messageState)
    } catch (e: Exception) {
        ctx.toast(e.message ?: t(R.string.err_generic))
    } finally {
        // This is reset in finally, whether the save succeeded or threw.
        voiceSavingState.value = false
    }
}
