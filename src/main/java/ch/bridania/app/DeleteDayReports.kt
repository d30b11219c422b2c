/*
 * Deletes every report whose t equals day, one server request each, then reloads the list; errors
 * show the network message.
 */
package ch.bridania.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteDayReports(reports: MutableState<List<LabReport>>, day: Long, pid: String, message: MutableState<String>) {
    try {
        // A failure partway keeps earlier deletions and skips the refresh.
        reports.value.filter { it.t == day }.forEach { LabsRepo.delete(pid, it.id) }
        labsScreenRefresh(pid, reports, message)
    } catch (e: Exception) {
        message.value = t(R.string.labs_network)
    }
}
