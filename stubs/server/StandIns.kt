// Stands in for the backend's AI readers (appointment text, diet layout, monitor photo): plain rules on the input.
package ch.bridania.stubs

import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    private fun rx(p: String) = Regex("(?iU)$p")

    private val DAYS = listOf("lunedì|lunedi|montag|lundi|monday", "martedì|martedi|dienstag|mardi|tuesday",
        "mercoledì|mercoledi|mittwoch|mercredi|wednesday", "giovedì|giovedi|donnerstag|jeudi|thursday",
        "venerdì|venerdi|freitag|vendredi|friday", "sabato|samstag|samedi|saturday", "domenica|sonntag|dimanche|sunday")
    private val SHORT = listOf("lun|mo|mon", "mar|di|tue", "mer|mi|wed", "gio|do|jeu|thu", "ven|fr|fri", "sab|sa|sam|sat",
        "dom|so|dim|sun")
    private val MONTHS = listOf("gennaio|januar|janvier|january", "febbraio|februar|février|fevrier|february",
        "marzo|märz|maerz|mars|march", "aprile|april|avril", "maggio|mai|may", "giugno|juni|juin|june",
        "luglio|juli|juillet|july", "agosto|august|août|aout", "settembre|september|septembre",
        "ottobre|oktober|octobre|october", "novembre|november", "dicembre|dezember|décembre|decembre|december")
    private val WORDS = rx("[^\\p{L}]+")
    private val DOCTOR = Regex("(?U)\\b(?i:dott(?:ssa|or|oressa)?|dr|doktor|docteur|doctor)\\.?\\s+\\p{Lu}[\\p{L}'-]+")

    private fun weekday(w: String, short: Boolean): DayOfWeek? {
        val s = w.lowercase().trimEnd('.', ':', ',')
        var i = DAYS.indexOfFirst { s in it.split('|') }
        if (i < 0 && short) i = SHORT.indexOfFirst { s in it.split('|') }
        return if (i >= 0) DayOfWeek.of(i + 1) else null
    }

    private fun hm(h: Int, m: Int) = "%02d:%02d".format(h, m)

    /** Dictated appointment → {day, time, what, label}; day/time/label null when the text does not say. */
    fun appointment(texts: List<String>, today: LocalDate): JSONObject {
        val all = texts.filter { it.isNotBlank() }
        val text = all.first().trim()
        val day = all.firstNotNullOfOrNull { date(it, today) }
        val time = all.firstNotNullOfOrNull { time(it) }
        return JSONObject().put("day", day?.toString() ?: JSONObject.NULL).put("time", time ?: JSONObject.NULL)
            .put("what", text.replaceFirstChar { it.uppercase() })
            .put("label", DOCTOR.find(text)?.value ?: JSONObject.NULL)
    }

    private fun date(t: String, today: LocalDate): LocalDate? {
        val s = t.lowercase()
        fun ahead(d: LocalDate) = if (d < today) d.plusYears(1) else d
        for (m in rx("\\b(\\d{1,2})[./](\\d{1,2})(?:[./](\\d{2,4}))?\\b").findAll(s)) {
            if (rx("\\b(?:alle|ore|um|à|at)\\s*$").containsMatchIn(s.substring(0, m.range.first))) continue
            val (d, mo, y) = m.destructured
            val year = y.toIntOrNull()?.let { if (it < 100) 2000 + it else it }
            val r = runCatching { LocalDate.of(year ?: today.year, mo.toInt(), d.toInt()) }.getOrNull() ?: continue
            return if (year == null) ahead(r) else r
        }
        for (m in rx("\\b(\\d{1,2})\\.?\\s+(\\p{L}+)").findAll(s)) {
            val mo = MONTHS.indexOfFirst { m.groupValues[2] in it.split('|') } + 1
            if (mo > 0) return runCatching { ahead(LocalDate.of(today.year, mo, m.groupValues[1].toInt())) }.getOrNull() ?: continue
        }
        if (rx("\\b(dopodomani|übermorgen|uebermorgen|après-demain|apres-demain|day after tomorrow)\\b").containsMatchIn(s))
            return today.plusDays(2)
        if (rx("\\b(domani|morgen|demain|tomorrow)\\b").containsMatchIn(s)) return today.plusDays(1)
        if (rx("\\b(oggi|heute|aujourd.hui|today)\\b").containsMatchIn(s)) return today
        val wd = s.split(WORDS).firstNotNullOfOrNull { weekday(it, false) } ?: return null
        return today.with(TemporalAdjusters.next(wd))
    }

    private fun time(t: String): String? {
        val s = t.lowercase()
        rx("\\b([01]?\\d|2[0-3])[:h]([0-5]\\d)\\b").find(s)?.let { return hm(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        val m = rx("\\b(?:alle|ore|um|à|at)\\s+(?:ore\\s+)?([01]?\\d|2[0-3])(?:[.,]([0-5]\\d))?\\b\\s*(pm)?").find(s)
            ?: rx("\\b([01]?\\d|2[0-3])()\\s*(uhr|h|pm|am|o'clock)\\b").find(s) ?: return null
        val h = m.groupValues[1].toInt()
        return hm(if (m.groupValues[3] == "pm" && h < 12) h + 12 else h, m.groupValues[2].toIntOrNull() ?: 0)
    }

    private val MEALS = listOf(
        rx("colazione|frühstück|fruehstueck|petit[- ]d[ée]jeuner|breakfast") to "07:30",
        rx("spuntino|spuntini|merenda|snack|zwischenmahlzeit|imbiss|jause|collation|go[ûu]ter|en-cas") to "",
        rx("pranzo|mittagessen|mittag|d[ée]jeuner|lunch") to "12:30",
        rx("\\b(?:cena|abendessen|abendbrot|d[îi]ner|dinner|souper)\\b") to "19:00")
    private val CLOCK = rx("\\b([01]?\\d|2[0-3])[:.h]([0-5]\\d)\\b")

    // The meal a label names: its clock time, else the usual time of the meal word; a snack
    // before lunch is at 10, after it at 16. The match is given so it can be cut from the text.
    private fun meal(label: String, afterLunch: Boolean): Pair<String, IntRange>? {
        CLOCK.find(label)?.let { return hm(it.groupValues[1].toInt(), it.groupValues[2].toInt()) to it.range }
        for ((r, at) in MEALS) r.find(label)?.let { return at.ifEmpty { if (afterLunch) "16:00" else "10:00" } to it.range }
        return null
    }

    private class Cell(val x: Int, val text: String)

    /** Diet layout rows (see dietLayout) → {days: [{day: "mon".."sun", meals: [{when: "HH:MM", foods}]}]}, null when no meal. */
    fun diet(layout: String): JSONObject? {
        val rows = layout.lines().mapNotNull { l ->
            Regex("^y-?\\d+: (.*)$").find(l)?.groupValues?.get(1)?.split(" | ")?.mapNotNull { c ->
                Regex("^x(-?\\d+) (?:\\[EDGE] )?(.*)$").find(c)?.let { Cell(it.groupValues[1].toInt(), it.groupValues[2].trim()) }
            }?.filter { it.text.isNotEmpty() }?.takeIf { it.isNotEmpty() }
        }
        val plan = sortedMapOf<DayOfWeek, MutableList<Pair<String, MutableList<String>>>>()
        fun add(days: Collection<DayOfWeek>, at: String, text: String) {
            val foods = text.split(',', ';', '+').map { it.trim(' ', '-', ':', '•') }.filter { it.any(Char::isLetter) }
            for (d in days) {
                val meals = plan.getOrPut(d) { mutableListOf() }
                (meals.firstOrNull { it.first == at } ?: (at to mutableListOf<String>()).also { meals.add(it) }).second.addAll(foods)
            }
        }
        fun header(r: List<Cell>) = r.mapNotNull { c -> weekday(c.text.split(' ').first(), true)?.let { c.x to it } }.takeIf { it.size >= 2 }
        var cols: List<Pair<Int, DayOfWeek>>? = null
        var at: String? = null
        var lunch = false
        var days: List<DayOfWeek>? = null
        val everyDay = DayOfWeek.values().toList()
        for (r in rows) {
            val h = header(r)
            if (h != null) { cols = h; at = null; lunch = false; continue }
            val grid = cols
            if (grid != null) {
                // A weekly table: the label left of the first day column names the meal, each other
                // piece belongs to the nearest day column.
                val left = grid.minOf { it.first } - 20
                val label = r.filter { it.x < left }.joinToString(" ") { it.text }
                meal(label, lunch)?.let { at = it.first; lunch = lunch || MEALS[2].first.containsMatchIn(label) }
                val now = at ?: continue
                r.filter { it.x >= left }.forEach { c -> add(listOf(grid.minBy { kotlin.math.abs(it.first - c.x) }.second), now, c.text) }
                continue
            }
            // A list: a weekday starts a day, a meal word or clock time starts a meal, other rows go on the last meal.
            var text = r.joinToString(" ") { it.text }
            weekday(text.split(' ').first(), true)?.let { d ->
                days = listOf(d); at = null; lunch = false
                text = text.substringAfter(' ', "").replace(Regex("^[\\d./\\s]*"), "")
            }
            val m = meal(text, lunch)
            if (m != null) {
                at = m.first; lunch = lunch || MEALS[2].first.containsMatchIn(text)
                text = text.removeRange(m.second)
            }
            at?.let { add(days ?: everyDay, it, text) }
        }
        val out = JSONArray()
        plan.forEach { (d, meals) ->
            val ms = meals.filter { it.second.isNotEmpty() }.sortedBy { it.first }
            if (ms.isNotEmpty()) out.put(JSONObject().put("day", d.name.take(3).lowercase()).put("meals",
                JSONArray(ms.map { JSONObject().put("when", it.first).put("foods", JSONArray(it.second)) })))
        }
        return if (out.length() == 0) null else JSONObject().put("days", out)
    }

    /** Monitor photo → {sys, dia} read by Debian's tesseract, else {retake: reason}. */
    fun scan(jpeg: ByteArray): JSONObject {
        val f = File.createTempFile("scan", ".jpg")
        try {
            f.writeBytes(jpeg)
            val p = ProcessBuilder("tesseract", f.path, "stdout", "--psm", "11")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // Monitors show SYS above DIA (and the pulse below): the first plausible neighbours.
            // Digits OCR tends to mistake ($2 for 82, I for 1) are read back as digits.
            val n = Regex("(?<![\\w\$|])[0-9\$BOoSIl|]{2,3}(?![\\w\$|])").findAll(text).map { it.value }.filter { it.any(Char::isDigit) }
                .map { it.map { c -> when (c) { '$', 'B' -> '8'; 'O', 'o' -> '0'; 'S' -> '5'; 'I', 'l', '|' -> '1'; else -> c } }.joinToString("").toInt() }
                .toList()
            val pair = n.zipWithNext().firstOrNull { (s, d) -> s in 70..260 && d in 40..150 && s - d >= 10 }
                ?: return JSONObject().put("retake", if (n.isEmpty()) "not_found" else "implausible")
            return JSONObject().put("sys", pair.first).put("dia", pair.second).put("by", "ai")
        } finally { f.delete() }
    }
}
