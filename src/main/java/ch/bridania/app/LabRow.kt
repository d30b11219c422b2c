package ch.bridania.app

// cells: day -> cell
data class LabRow(val key: String, val label: String, val cells: Map<Long, LabCell>)
