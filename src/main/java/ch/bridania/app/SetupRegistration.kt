/*
 * Registers the entered setup code, handing the result to onDone or the failure message to err.
 */
package ch.bridania.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun registerSetupCode(
    onDone: (String) -> Unit,
    code: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onDone(Repo.register(code.value))
    } catch (e: Exception) {
        // If the coroutine was cancelled, this rethrows instead of showing an error, and finally
        // still clears busy.
        currentCoroutineContext().ensureActive()
        err.value = e.message
    } finally {
        busy.value = false
    }
}
