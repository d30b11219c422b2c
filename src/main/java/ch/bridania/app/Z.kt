package ch.bridania.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Dates and times as the app shows them, in the Swiss time zone.
object Z {
    val zone: ZoneId = ZoneId.of("Europe/Zurich")

    fun today(): LocalDate = LocalDate.now(zone)

    fun date(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    fun time(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Weekday, day and month, e.g. "Mon 3 Mar". */
    fun dayText(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("EEE d MMM", appLocale()))

    fun short(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("d MMM", appLocale()))

    /** Day, month and year, in [short]'s order, e.g. "3 March 2025". */
    fun long(d: LocalDate): String = d.format(DateTimeFormatter.ofPattern("d MMMM yyyy", appLocale()))

    /** "Today", "Yesterday" or the day, with the time. */
    fun whenText(ms: Long): String {
        val d = date(ms)
        val day = when (d) {
            today() -> t(R.string.today)
            today().minusDays(1) -> t(R.string.yesterday)
            else -> dayText(d)
        }
        return t(R.string.when_fmt, day, time(ms))
    }
}
