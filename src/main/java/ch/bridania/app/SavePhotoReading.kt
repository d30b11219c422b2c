package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.CoroutineScope

// The photo-save SIDE EFFECT: store the BP reading read from the photo; on success
// close the photo, switch to the BP tab and reload. Errors are surfaced as a toast.
internal suspend fun savePhotoReading(pid: String, v: MonitorScan.Result.Values, ctx: Context, photoAtState: MutableLongState, photoFile: File, photoState: MutableState<Bitmap?>, photoReadState: MutableState<MonitorScan.Result?>, screenState: MutableState<String>, tabState: MutableState<String>, scope: CoroutineScope, personIdState: MutableState<String?>, readings: SnapshotStateList<Reading>, prefs: SharedPreferences, loadingState: MutableState<Boolean>, meState: MutableState<Me?>, messageState: MutableState<String?>, photoSavingState: MutableState<Boolean>) {
    try {
        // The stored time comes from photoAtState, not from the moment of saving.
        Repo.photo(pid, v.sys, v.dia, photoAtState.longValue)
        Unused.used(ctx)
        ctx.toast(t(R.string.saved))
        // This runs only after Repo.photo returns. If the save fails, the photo and its read
        // result stay open for a retry.
        closePhoto(photoFile, photoState, photoReadState, screenState)
        tabState.value = Tab.BP.key
        reload(scope, personIdState, readings, ctx, prefs, loadingState, meState, messageState)
    } catch (e: Exception) {
        ctx.toast(e.message ?: t(R.string.err_generic))
    } finally {
        // This is in finally so the saving flag resets on both success and failure, letting the
        // user press save again.
        photoSavingState.value = false
    }
}
