package ch.bridania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Reads one picked file: a refused card is forgotten and its reason set in [refused],
 *  a medical card is saved at once, any other waits in [pending] with its guessed kind.
 *  On failure: forget the copy, report, say so. Always ends [busy]. */
internal suspend fun saveFromLauncher(
    ctx: Context, uri: Uri, med: Boolean,
    onSaved: () -> Unit, refused: MutableState<CardRefusal?>, name: MutableState<String>,
    kind: MutableState<String>, pending: MutableState<Pair<Shot, Uri>?>,
    busy: MutableState<Boolean>,
) {
    try {
        val shot = Cards.read(ctx, uri)
        // Refusal is checked first, so a refused card never reaches [pending] or Cards.add.
        val refusal = Cards.refusal(shot)
        if (refusal != null) {
            Cards.forget(ctx, uri)
            refused.value = refusal
        } else if (!med) {
            // The kind is only guessed from the text, and nothing is stored here.
            kind.value = cardKind(shot.text.text)
            pending.value = shot to uri
        } else {
            // A medical card is always stored as "med", whatever [kind] holds.
            Cards.add(ctx, "med", name.value.trim(), shot, uri)
            onSaved()
        }
    } catch (e: Exception) {
        // This is also reached when reading fails.
        Cards.forget(ctx, uri)
        ErrorReport.report("Cards/save", e)
        toast(ctx, t(R.string.err_generic))
    }
    busy.value = false
}
