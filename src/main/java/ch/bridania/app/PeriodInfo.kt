package ch.bridania.app

import java.time.LocalDate

/**
 * What we know about the days a log covers: whether it is `ok`, how many days between `start` and `end`
 * are `missing`, and the readings in that period.
 */
data class PeriodInfo(val ok: Boolean, val missing: Int, val start: LocalDate, val end: LocalDate, val list: List<Reading>)
