package ch.bridania.app

/** Rilevazione del peso in kg. */
data class WeightReading(val id: String, val takenAt: Long, val kg: Double)
