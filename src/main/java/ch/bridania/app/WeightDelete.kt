/*
 * Deletes one weight reading, confirms with a toast, then reloads the list into items and failed
 * through the given load callback.
 */
package ch.bridania.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** Cancella una rilevazione di peso e ricarica l'elenco. */
suspend fun deleteWeight(
    pid: String,
    w: WeightReading,
    ctx: Context,
    personId: String,
    items: MutableState<List<WeightReading>>,
    failed: MutableState<Boolean>,
    load: suspend (String, MutableState<List<WeightReading>>, MutableState<Boolean>) -> Unit,
) {
    // An exception from delete or reload shows only a generic error toast, with no reload.
    try {
        WeightRepo.delete(pid, w.id)
        toast(ctx, t(R.string.deleted))
        load(personId, items, failed)
    } catch (e: Exception) {
        toast(ctx, t(R.string.err_generic))
    }
}
