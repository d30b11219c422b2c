package ch.bridania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Get a Google ID token and exchange it with the server, handing the result to `onDone`.
 * An error's message is shown in `err`; `busy` is cleared in every case.
 */
internal suspend fun googleSetup(
    ctx: Context, onDone: (String) -> Unit,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // The finally clears busy even on the early return when no ID token is available, leaving err
    // unchanged.
    try {
        val idToken = GoogleSignIn.idToken(ctx) ?: return   // no ID token: nothing to exchange
        onDone(Repo.google(idToken, null, true))
    } catch (e: Exception) { currentCoroutineContext().ensureActive(); err.value = e.message } finally { busy.value = false }
}
