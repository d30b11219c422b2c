/*
 * Deletes the report behind one upload and reloads the list, showing the network message on
 * failure.
 */
package ch.bridania.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteUpload(pid: String, u: Upload, reports: MutableState<List<LabReport>>, message: MutableState<String>) {
    try {
        // Without an id, nothing is sent, refreshed or shown.
        val id = u.id ?: return
        LabsRepo.delete(pid, id)
        labsScreenRefresh(pid, reports, message)
    } catch (e: Exception) {
        message.value = t(R.string.labs_network)
    }
}
