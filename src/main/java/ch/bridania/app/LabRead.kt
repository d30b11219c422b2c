package ch.bridania.app

import java.time.LocalDate

// One parsed reading, several of them, or why reading failed.
sealed class LabRead {
    data class Ok(val date: LocalDate, val values: List<LabValue>) : LabRead()
    /**
     * Many holds only Ok readings, so a failure cannot appear among several reports.
     */
    data class Many(val reports: List<Ok>) : LabRead()
    data class Failed(val reason: String, val count: Int = 0) : LabRead()
}
