/*
 * Reloads the labs list through labsScreenRefresh without setting the network message that the
 * delete functions show when a call fails.
 */
package ch.bridania.app

import androidx.compose.runtime.MutableState

internal suspend fun pickerRefresh(pid: String, reports: MutableState<List<LabReport>>, message: MutableState<String>) {
    // Refresh errors are ignored here
    try { labsScreenRefresh(pid, reports, message) } catch (e: Exception) {}
}
