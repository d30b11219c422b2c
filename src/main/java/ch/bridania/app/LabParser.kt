package ch.bridania.app

import java.text.Normalizer
import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

// Known analytes: code (as R.string.lab_name_<code>), English name, printed labels in en/it/de/fr.
// The *_pct twins share their aliases and are chosen when the unit is "%".
private const val NEU = "neutrophils|neutrophil granulocytes|neutrofili|neutrophile|neutrophiles|neutro"
private const val LYM = "lymphocytes|linfociti|lymphozyten|lympho|lymph"
private const val MON = "monocytes|monociti|monozyten|mono"
private const val EOS = "eosinophils|eosinofili|eosinophile|eosinophiles|eos"
private const val BAS = "basophils|basofili|basophile|basophiles|baso"
private fun d(code: String, name: String, aliases: String) = LabDefinition(code, name, aliases.split('|'))

val labDefinitions: List<LabDefinition> = listOf(
    d("glucose", "Glucose", "glucose|glucosio|glukose|glycemie|glicemia|fasting glucose|glucose nuchtern|glucosio a digiuno"),
    d("hba1c", "HbA1c", "hba1c|glycated hemoglobin|emoglobina glicata|glykiertes hamoglobin|hemoglobine glyquee|a1c"),
    d("cholesterol", "Total cholesterol", "cholesterol|total cholesterol|cholesterol total|colesterolo|colesterolo totale|cholesterin|gesamtcholesterin|cholesterol gesamt"),
    d("hdl", "HDL cholesterol", "hdl|hdl cholesterol|colesterolo hdl|hdl cholesterin|cholesterol hdl"),
    d("ldl", "LDL cholesterol", "ldl|ldl cholesterol|colesterolo ldl|ldl cholesterin|cholesterol ldl"),
    d("triglycerides", "Triglycerides", "triglycerides|trigliceridi|triglyceride"),
    d("creatinine", "Creatinine", "creatinine|creatinina|kreatinin|crea"),
    d("urea", "Urea", "urea|harnstoff|uree|bun"),
    d("uric", "Uric acid", "uric acid|acido urico|harnsaure|acide urique|urate"),
    d("sodium", "Sodium", "sodium|sodio|natrium|na"),
    d("potassium", "Potassium", "potassium|potassio|kalium|k"),
    d("calcium", "Calcium", "calcium|calcio|kalzium|ca"),
    d("iron", "Iron", "iron|serum iron|ferro|sideremia|eisen|fer|fe"),
    d("ferritin", "Ferritin", "ferritin|ferritina|ferritine"),
    d("b12", "Vitamin B12", "vitamin b12|b12|vitamina b12|vitamine b12|cobalamin|cobalamina|cobalamine"),
    d("vitamin_d", "Vitamin D", "vitamin d|vitamina d|vitamine d|25 oh vitamin d|25 oh vitamin d3|25(oh)d|vitamin d3|25 oh d"),
    d("alt", "ALT (GPT)", "alt|gpt|alt gpt|alat|sgpt|alanine aminotransferase|alanina aminotransferasi|alanin aminotransferase"),
    d("ast", "AST (GOT)", "ast|got|ast got|asat|sgot|aspartate aminotransferase|aspartato aminotransferasi|aspartat aminotransferase"),
    d("ggt", "Gamma-GT", "ggt|gamma gt|gamma glutamyltransferase|gamma glutamiltransferasi|gamma glutamyltransferase"),
    d("alp", "Alkaline phosphatase", "alp|ap|alkaline phosphatase|fosfatasi alcalina|alkalische phosphatase|phosphatase alcaline|pal"),
    d("bilirubin", "Bilirubin", "bilirubin|total bilirubin|bilirubin total|bilirubina|bilirubina totale|gesamtbilirubin|bilirubine|bilirubine totale"),
    d("amylase", "Amylase", "amylase|amilasi|alpha amylase"),
    d("lipase", "Lipase", "lipase|lipasi"),
    d("crp", "CRP", "crp|c reactive protein|proteina c reattiva|pcr|c reaktives protein|proteine c reactive"),
    d("tsh", "TSH", "tsh|thyrotropin|tireotropina|thyreotropin"),
    d("ft3", "FT3", "ft3|free t3|t3 libera|freies t3|t3 libre"),
    d("ft4", "FT4", "ft4|free t4|t4 libera|freies t4|t4 libre"),
    d("psa", "PSA", "psa|psa total|total psa|psa totale|psa gesamt"),
    d("wbc", "White blood cells", "wbc|white blood cells|leukocytes|leucociti|globuli bianchi|leukozyten|leucocytes"),
    d("rbc", "Red blood cells", "rbc|red blood cells|erythrocytes|eritrociti|globuli rossi|erythrozyten|hematies"),
    d("hgb", "Hemoglobin", "hemoglobin|haemoglobin|hgb|hb|emoglobina|hamoglobin|hemoglobine"),
    d("hct", "Hematocrit", "hematocrit|haematocrit|hct|ht|ematocrito|hamatokrit|hematocrite"),
    d("mcv", "MCV", "mcv|vgm|vcm"),
    d("mch", "MCH", "mch|tcmh"),
    d("mchc", "MCHC", "mchc|chcm|ccmh"),
    d("rdw", "RDW", "rdw|rdw cv"),
    d("rdw_sd", "RDW-SD", "rdw sd"),
    d("plt", "Platelets", "platelets|plt|piastrine|thrombozyten|plaquettes|thrombocytes"),
    d("mpv", "MPV", "mpv|vpm"),
    d("neutrophils", "Neutrophils", NEU), d("neutrophils_pct", "Neutrophils %", NEU),
    d("lymphocytes", "Lymphocytes", LYM), d("lymphocytes_pct", "Lymphocytes %", LYM),
    d("monocytes", "Monocytes", MON), d("monocytes_pct", "Monocytes %", MON),
    d("eosinophils", "Eosinophils", EOS), d("eosinophils_pct", "Eosinophils %", EOS),
    d("basophils", "Basophils", BAS), d("basophils_pct", "Basophils %", BAS),
    d("urine_culture", "Urine culture", "urine culture|urinocoltura|urinkultur|uroculture"),
)

/** A label reduced for comparison: no accents or case, letters and digits only ("Hb A1c:" → "hba1c"). */
fun labNameKey(label: String): String =
    Normalizer.normalize(label, Normalizer.Form.NFD).lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")

/** Document text made uniform: NFC, plain spaces, "-" for every dash, one micro sign, ≤/≥, single spaces, trimmed lines. */
fun prepare(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)
    .replace(Regex("\r\n?"), "\n").replace(Regex("[\t\u00A0\u2007\u202F]"), " ")
    .replace(Regex("[\u2010-\u2015\u2212]"), "-").replace('\u03BC', 'µ').replace("<=", "≤").replace(">=", "≥")
    .lines().joinToString("\n") { it.replace(Regex(" {2,}"), " ").trim() }

/** Display name of a value: its R.string.lab_name_<code>, or its label when it has no code; throws for an unknown code. */
fun labName(v: LabValue): String =
    if (v.code.isEmpty()) v.label else t(R.string::class.java.getField("lab_name_" + v.code).getInt(null))

private val byAlias: Map<String, List<LabDefinition>> by lazy {
    labDefinitions.flatMap { d -> (d.aliases + d.name).map { labNameKey(it) to d } }
        .groupBy({ it.first }, { it.second }).mapValues { it.value.distinct() }
}

/** The known analyte a printed label names (parenthesised parts may be left out); the % twin for "%". */
internal fun labDefinition(label: String, unit: String): LabDefinition? {
    val defs = byAlias[labNameKey(label)] ?: byAlias[labNameKey(label.replace(Regex("""\(.*?\)"""), ""))] ?: return null
    return defs.firstOrNull { it.code.endsWith("_pct") == (unit == "%") } ?: defs.first()
}

private const val NUM = """\d+(?:'\d{3})*(?:[.,]\d+)?"""
private const val UNIT = """(?:[%‰]|(?:x ?)?10[\^*E]?\d+/[µu]?[lL]|[\p{L}µ/][\p{L}µ/0-9.^*²³]*)"""
private const val FLAG = """(?:[HL]|[*↑↓!+]+)"""
// label, [flag] value [flag], [unit [flag]], [reference], [unit]; the rest of the line is ignored.
private val LINE = Regex("""^[-*• ]*(.*?\p{L}.*?)[ :]+(?:$FLAG )?([<>≤≥]? ?$NUM)(?: $FLAG)?(?= |$)""" +
    """(?: ($UNIT)(?: $FLAG)?(?= |$))?(?: [\[(]?(-?$NUM ?- ?$NUM|[<>≤≥] ?$NUM)[\])]?(?= |$))?(?: ($UNIT)(?= |$))?""")

/** One line as a value: a known analyte needs a value; an unknown label (2-40 chars, 2+ letters) also unit and reference.
 *  The value keeps a leading bound and gets "." decimals; a urine culture may read as words. */
internal fun labLine(line: String): LabValue? {
    val m = LINE.find(line) ?: return textValue(line)
    val (raw, v, u1, ref, u2) = m.destructured
    val label = raw.trim(' ', ':', '.')
    val unit = u1.ifEmpty { u2 }
    val value = v.replace(" ", "").replace("'", "").replace(',', '.')
    val def = labDefinition(label, unit)
    if (def == null && (unit.isEmpty() || ref.isEmpty() || label.length > 40 || label.count { it.isLetter() } < 2)) return null
    return LabValue(def?.code ?: "", value, unit, ref, if (def == null) label else "")
}

private fun textValue(line: String): LabValue? {
    val low = line.lowercase()
    val a = labDefinitions.first { it.code == "urine_culture" }.aliases.firstOrNull { low.startsWith(it) } ?: return null
    val v = line.drop(a.length).trim(' ', ':', '.')
    return if (v.isEmpty() || v.any { it.isDigit() }) null else LabValue("urine_culture", v, "", "")
}

/** The lab values found in a document's text, line by line. */
fun parseLabLines(text: String): List<LabValue> = LabsParserPrepare(text).lines().mapNotNull { labLine(it) }

private val NUM_DATE = Regex("""(?<![\d.,])(\d{1,2})([./-])(\d{1,2})\2(\d{4}|\d{2})(?!\d)""")
private val ISO_DATE = Regex("""(?<!\d)(\d{4})-(\d{2})-(\d{2})(?!\d)""")
private val WORD_DATE = Regex("""(?<!\d)(\d{1,2})\.? (\p{L}+)\.? (\d{4})(?!\d)""")
private val MONTHS: Map<String, Int> by lazy {
    listOf("en", "it", "de", "fr").flatMap { l -> Month.values().flatMap { m ->
        listOf(TextStyle.FULL, TextStyle.SHORT).map { labNameKey(m.getDisplayName(it, Locale(l))) to m.value } } }.toMap()
}
private val BIRTH = Regex("""\b(geb|born|birth|dob\b|nat[oa]\b|nascita|nee?\b|naissance)""")
private val TAKEN = Regex("""entnahme|abnahme|entnommen|prelievo|prelev|collect|sampl|raccolt""")
private val DATED = Regex("""\b(dat[aeu]m?|befund|report|referto|rapport|eingang|received|ricev|recu|auftrag)""")

/** The dates a line shows; none on a birth-date line. */
internal fun lineDates(line: String): List<LocalDate> {
    if (BIRTH.containsMatchIn(labKeyText(line))) return emptyList()
    fun year(y: String) = y.toInt().let { if (y.length == 4) it else if (it <= LocalDate.now().year % 100) 2000 + it else 1900 + it }
    fun at(r: Regex, ymd: (List<String>) -> Triple<Int, Int, Int>?) = r.findAll(line).mapNotNull { m ->
        ymd(m.groupValues)?.let { (y, mo, d) -> runCatching { m.range.first to LocalDate.of(y, mo, d) }.getOrNull() } }
    return (at(NUM_DATE) { Triple(year(it[4]), it[3].toInt(), it[1].toInt()) } + at(ISO_DATE) { Triple(it[1].toInt(), it[2].toInt(), it[3].toInt()) } +
        at(WORD_DATE) { g -> MONTHS[labNameKey(g[2])]?.let { Triple(g[3].toInt(), it, g[1].toInt()) } }).sortedBy { it.first }.map { it.second }.toList()
}

private fun labKeyText(line: String) = Normalizer.normalize(line, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT)

/** The report date among lines: the first on a sampling line, else the first on a date/report line, else the latest. */
private fun reportDate(lines: List<String>): LocalDate? {
    val dated = lines.flatMap { l -> val k = labKeyText(l); lineDates(l).map { it to if (TAKEN.containsMatchIn(k)) 2 else if (DATED.containsMatchIn(k)) 1 else 0 } }
    val best = dated.maxOfOrNull { it.second } ?: return null
    return if (best > 0) dated.first { it.second == best }.first else dated.maxOf { it.first }
}

/**
 * Reads a document's text: a new report starts at a sampling-date line once values were found; reports of one
 * date merge. Fails with "unreadable" (under 20 letters/digits), "no_results", "date" (none), "future" or
 * "duplicate_tests" (one analyte twice with different values); count is the number of values found.
 */
fun readLab(text: String, today: LocalDate = Z.today()): LabRead {
    val lines = prepare(text).lines()
    if (lines.sumOf { l -> l.count { it.isLetterOrDigit() } } < 20) return LabRead.Failed("unreadable")
    val sections = mutableListOf(mutableListOf<String>())
    val found = mutableListOf<MutableList<LabValue>>(mutableListOf())
    for (l in lines) {
        if (found.last().isNotEmpty() && TAKEN.containsMatchIn(labKeyText(l)) && lineDates(l).isNotEmpty()) {
            sections.add(mutableListOf()); found.add(mutableListOf())
        }
        sections.last().add(l); labLine(l)?.let { found.last().add(it) }
    }
    val count = found.sumOf { it.size }
    if (count == 0) return LabRead.Failed("no_results")
    val whole = reportDate(lines)
    val reports = sections.indices.filter { found[it].isNotEmpty() }
        .groupBy { reportDate(sections[it]) ?: whole ?: return LabRead.Failed("date", count) }
        .map { (day, ix) -> LabRead.Ok(day, ix.flatMap { found[it] }.distinct()) }
    if (reports.any { it.date > today }) return LabRead.Failed("future", count)
    if (reports.any { r -> r.values.groupBy { it.key }.any { it.value.size > 1 } }) return LabRead.Failed("duplicate_tests", count)
    return reports.singleOrNull() ?: LabRead.Many(reports)
}
