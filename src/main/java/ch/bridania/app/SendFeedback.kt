package ch.bridania.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Submit user feedback. Confirms with a toast and closes; an API error's message is shown inline,
 *  any other error is reported and shown as a generic error. */
internal suspend fun sendFeedback(
    onSend: suspend (String) -> Unit,
    ctx: Context,
    onClose: () -> Unit,
    text: MutableState<String>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        onSend(text.value.trim())
        // The toast and close run only after onSend returns without throwing.
        toast(ctx, t(R.string.feedback_sent))
        onClose()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        ErrorReport.report("Feedback", e)
        error.value = t(R.string.err_generic)
    } finally { sending.value = false }
}
