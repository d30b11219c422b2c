package ch.bridania.app

// A report: its id, its time and its parsed values; at defaults to t.
data class LabReport(val id: String, val t: Long, val values: List<LabValue>, val at: Long = t)
