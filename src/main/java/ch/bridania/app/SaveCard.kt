package ch.bridania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Saves one card: on success calls [onSaved]; on failure forgets the file's copy,
 *  reports and tells the user. Always ends [busy]. */
internal suspend fun saveCard(
    ctx: Context, shot: Shot, uri: Uri, onSaved: () -> Unit,
    kind: MutableState<String>, name: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // Trimming keeps surrounding spaces out of the stored name.
        Cards.add(ctx, kind.value, name.value.trim(), shot, uri)
        onSaved()
    } catch (e: Exception) {
        // [onSaved] runs inside the try, so if it throws, the card just added also loses its copy.
        Cards.forget(ctx, uri)
        ErrorReport.report("Cards/save", e)
        toast(ctx, t(R.string.err_generic))
    }
    busy.value = false
}
