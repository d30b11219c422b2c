package ch.bridania.app

import java.time.LocalDate

/** Un invio registrato: momento, data, esito, conteggio e id. */
private data class Upload(val at: Long, val date: LocalDate?, val outcome: String, val count: Int = 0, val id: String? = null)
