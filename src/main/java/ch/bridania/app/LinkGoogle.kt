/*
 * Links a Google account by getting an ID token and passing it to Repo.google. It switches to the
 * returned person id if that id differs, then reloads. Failures become a toast.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

suspend fun onLinkGoogle(ctx: Context, pid: String, prefs: SharedPreferences, personId: MutableState<String?>, scope: CoroutineScope, readings: SnapshotStateList<Reading>, loading: MutableState<Boolean>, me: MutableState<Me?>, message: MutableState<String?>) {
            try {
                // A null token returns silently, with no toast and no reload.
                val idToken = GoogleSignIn.idToken(ctx) ?: return
                val newId = Repo.google(idToken, null, true)
                // When the id changes, prefs and state are both updated before reload is called.
                if (newId != pid) { prefs.edit().putString("personId", newId).apply(); personId.value = newId }
                toast(ctx, t(R.string.google_linked))
                reload(scope, personId, readings, ctx, prefs, loading, me, message)
            } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
