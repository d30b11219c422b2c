package ch.bridania.app

/** A saved reading. `source` defaults to "photo". */
data class Reading(
    val id: String,
    val takenAt: Long,
    val period: String,
    val sis: Int,
    val dia: Int,
    val source: String = "photo"
)
