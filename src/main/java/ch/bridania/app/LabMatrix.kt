package ch.bridania.app

/**
 * Builds the trend matrix: one column per report date, newest first; one row
 * per lab value key, in the order the values first appeared across the reports
 * (oldest report first).
 */
fun labTable(
    reports: List<Pair<Long, List<LabValue>>>,
    name: (LabValue) -> String,
): LabTable {
    val reportTimes = reports.map { it.first }.distinct().sortedDescending()
    // key -> (display name, per-timestamp cells); walked oldest first, so the
    // name comes from the earliest report and new keys are appended at the end.
    val rows = LinkedHashMap<String, Pair<String, LinkedHashMap<Long, LabCell>>>()
    // sortedBy is stable, so two reports with the same timestamp share one column, and the later
    // one in input order overwrites its cells.
    for ((ts, values) in reports.sortedBy { it.first }) {
        for (v in values) {
            rows.getOrPut(v.key) { name(v) to LinkedHashMap() }
                .second[ts] = LabCell(v.value, v.unit, v.reference)
        }
    }
    return LabTable(
        days = reportTimes,
        rows = rows.map { (key, v) -> LabRow(key = key, label = v.first, cells = v.second) },
    )
}

/**
 * Where [value] falls against [reference] ("70 – 100", "< 5", ranges like
 * "4,0 – 5,2"): -1 below, 0 within, 1 above, and 0 whenever either side can't
 * be read numerically or the value is itself a bound such as "< 5".
 */
fun labOut(value: String, reference: String): Int {
    val v = value.trim().also { if (it.isEmpty() || it[0] in "<>≤≥") return 0 }
        .replace(',', '.').toDoubleOrNull() ?: return 0
    // Turns the en dash in "70 – 100" into a hyphen so the range pattern matches.
    val r = reference.trim().replace(',', '.').replace('–', '-')
    Regex("""^(-?\d+(?:\.\d+)?)\s*-\s*(-?\d+(?:\.\d+)?)$""").find(r)?.let {
        val lo = it.groupValues[1].toDouble()
        val hi = it.groupValues[2].toDouble()
        return when { v < lo -> -1; v > hi -> 1; else -> 0 }
    }
    // Strict bounds exclude the bound itself: 5 against "< 5" gives 1, while against "≤ 5" it
    // gives 0.
    Regex("""^([<>≤≥])\s*(\d+(?:\.\d+)?)$""").find(r)?.let {
        val num = it.groupValues[2].toDouble()
        return when (it.groupValues[1]) {
            "<" -> if (v >= num) 1 else 0
            ">" -> if (v <= num) -1 else 0
            "≤" -> if (v > num) 1 else 0
            else -> if (v < num) -1 else 0
        }
    }
    // Text references such as "negative" count as within.
    return 0
}
