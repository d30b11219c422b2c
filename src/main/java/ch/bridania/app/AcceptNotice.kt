/*
 * Records that the person accepted a notice by sending the notice language, its title and body
 * text, the app version and the device name to Repo. It then stores the key in prefs and in
 * noticeLocal and reloads. Any exception becomes a toast.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

suspend fun onAcceptNotice(ctx: Context, pid: String, prefs: SharedPreferences, noticeKey: String, noticeLocal: MutableState<String>, scope: CoroutineScope, personId: MutableState<String?>, readings: SnapshotStateList<Reading>, loading: MutableState<Boolean>, me: MutableState<Me?>, message: MutableState<String?>, noticeBusy: MutableState<Boolean>) {
            try {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                val ver = pi.versionName ?: ""
                Repo.acceptNotice(pid, noticeKey, t(R.string.disc_lang), t(R.string.disc_title) + "\n\n" + discBody(),
                    ver, Build.MANUFACTURER + " " + Build.MODEL)
                // The key is stored only after Repo.acceptNotice returns, so a failed call leaves
                // prefs and noticeLocal unchanged.
                prefs.edit().putString("noticeAccepted", noticeKey).apply()
                noticeLocal.value = noticeKey
                reload(scope, personId, readings, ctx, prefs, loading, me, message)
            } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
            // This runs after both success and a caught exception, so the busy flag is cleared
            // either way.
            noticeBusy.value = false
}
