package ch.bridania.app

import kotlin.math.abs

private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+")
private val PHONE = Regex(
    "(?:\\+|\\b00)\\d[\\d\\s/.\\-()]{7,}\\d|" +
        "\\b0\\d{1,3}[\\s/.\\-]?\\d{3}[\\s/.\\-]?\\d{2}[\\s/.\\-]?\\d{2}\\b"
)
private val BIRTH = Regex("\\b\\d{1,2}[./-]\\d{1,2}[./-](?:19|20)\\d{2}\\b")
private val ID_NUMBERS = Regex(
    "\\b756[.\\s]?\\d{4}[.\\s]?\\d{4}[.\\s]?\\d{2}\\b|" +
        "\\b[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z]\\b|" +
        "\\b[A-Z]{2}\\d{2}(?:\\s?[A-Z0-9]{4}){3,7}"
)
private val STREET = Regex(
    "\\b\\p{L}+(?:strasse|straße|str\\.|weg|gasse|platz|allee)\\s*\\d",
    RegexOption.IGNORE_CASE
)
private val PERSON_WORDS = Regex(
    "\\b(paziente|patient|patientin|patiente|nome|cognome|name|vorname|nachname|nom|" +
        "prénom|prenom|sig\\.?ra|signora|signor|sig\\.|herr|frau|madame|monsieur|mme|mr\\.?|" +
        "mrs\\.?|ms\\.|dott\\.?(?:ssa)?|dr\\.|dr\\b|prof\\.|nato|nata|geboren|born|" +
        "data di nascita|geburtsdatum|date de naissance|date of birth|indirizzo|adresse|address|" +
        "via|viale|piazza|corso|rue|avenue|tel\\.?|telefono|telefon|téléphone|phone|" +
        "cell\\.?|natel|fax|e-?mail|codice fiscale|ahv|avs|iban|" +
        "studio medico|praxis|cabinet|firma|unterschrift|signature|cap|plz|npa|bmi|imc|" +
        "egregio|egregia|gentile|sehr geehrte[rs]?|cher|chère|dear)\\b",
    RegexOption.IGNORE_CASE
)
private val SNACK =
    Regex("\\b(spuntino|spuntini|merenda|snack|zwischenmahlzeit|imbiss|jause|collation|goûter|gouter|en-cas)\\b", RegexOption.IGNORE_CASE)

/**
 * Does this line, in our judgement, belong to the person instead of to the menu?
 *
 * A line counts as personal when it holds an e-mail address, a phone number, a birth date, an
 * ID or account number, a street address, or a word such as name, address or phone. Such lines
 * are left out of the layout.
 *
 * This filter will, every once in a while, also catch a line that was not personal at all. That
 * is accepted: when in doubt, delete.
 */
fun dietPersonal(line: String): Boolean {
    val s = line.trim()
    return EMAIL.containsMatchIn(s) || PHONE.containsMatchIn(s) || BIRTH.containsMatchIn(s) ||
        ID_NUMBERS.containsMatchIn(s) || STREET.containsMatchIn(s) || PERSON_WORDS.containsMatchIn(s)
}

/**
 * Builds a compact text block describing the lines on the pages.
 *
 * How a row of text looks:
 *   y33: x128 Mi 16 | x540 [EDGE] Wäh
 * That means: the row sits at vertical position 33, and its pieces follow one another from left
 * to right, each with its horizontal position. Pieces marked [EDGE] touch the edge of the picture.
 * When there is more than one page, each page starts with "[page N]".
 *
 * Returns the text, cut to [max] characters, and the number of lines removed as personal.
 */
fun dietLayout(pages: List<List<DietLine>>, max: Int = 36000): Pair<String, Int> {
    val out = StringBuilder()
    var page = 0
    var lines = 0
    var edges = 0
    var removed = 0
    for (items in pages) {
        page++
        val visible = items.filter { it.text.isNotBlank() }
        // Blank lines are dropped before this and are never counted as removed.
        val kept = visible.filterNot { dietPersonal(it.text).also { hit -> if (hit) removed++ } }
        lines += kept.size
        edges += kept.count { it.atEdge }

        // Into lines: things that sit roughly at the same y value come next to each other.
        val rows = mutableListOf<MutableList<DietLine>>()
        for (item in kept.sortedWith(compareBy({ it.y }, { it.x }))) {
            val row = rows.lastOrNull()
            // An item joins the current row when its y is within half the height of the row's
            // first item, but at least 4, of that first item's y. With h = 10 and a row at y33,
            // y38 joins and y39 starts a new row. Measuring from the first item keeps a row from
            // drifting downward.
            if (row != null && abs(item.y - row.first().y) <= maxOf(4, row.first().h / 2)) row.add(item)
            else rows.add(mutableListOf(item))
        }
        // A page with nothing left gets no header, but page was already counted, so later pages
        // keep their own number.
        if (rows.isEmpty()) continue
        if (pages.size > 1) out.append("[page $page]\n")
        for (row in rows) {
            out.append("y").append(row.first().y).append(": ")
            out.append(
                row.sortedBy { it.x }
                    .joinToString(" | ") {
                        "x${it.x} ${if (it.atEdge) "[EDGE] " else ""}${it.text.replace(Regex("\\s+"), " ").trim()}"
                    }
            )
            out.append('\n')
        }
    }
    if (out.isEmpty()) return "" to removed
    val head = "lines: $lines, touching the edge of the picture: $edges\n"
    // The header counts every kept line, even those that the cut to max leaves out, and the cut
    // may end in the middle of a row.
    return (head + out).take(max) to removed
}

/** In which part of the day does this meal belong? */
fun dietPartAt(hour: Int) = when {
    // Hour 10 is morning, 11 to 16 is afternoon, and 17 and later is evening.
    hour < 11 -> "morning"
    hour < 17 -> "afternoon"
    else -> "evening"
}

/** Is this a smaller in-between meal? */
fun dietSnack(name: String?) = name != null && SNACK.containsMatchIn(name)

/** Part of the day of a meal time such as "7:30" or "12h", or null when it has no hour. */
fun dietPart(time: String): String? =
    Regex("\\d{1,2}").find(time)?.value?.toInt()?.takeIf { it < 24 }?.let { dietPartAt(it) }

/** Foods of the first meal in [part] that is not a snack. */
fun mainFoods(meals: List<DietMeal>, part: String): List<String> =
    meals.firstOrNull { !dietSnack(it.name) && dietPart(it.time) == part }?.foods ?: emptyList()

/** Label of a part of the day. */
fun mealLabel(part: String): Int = when (part) {
    "morning" -> R.string.diet_morning
    "afternoon" -> R.string.diet_afternoon
    else -> R.string.diet_evening
}
