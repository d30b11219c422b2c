package ch.bridania.app

/**
 * Letter runs only, so digits, apostrophes and hyphens split a phrase into separate words.
 */
private val WORD = Regex("[\\p{L}]+")

// Signals that a phrase is an appointment: a calendar/time word (a HH:MM time is checked separately).
private val TIME_WORDS = setOf(
    // it
    "alle", "ore", "domani", "dopodomani", "lunedì", "martedì", "mercoledì", "giovedì", "venerdì",
    "sabato", "domenica", "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio",
    "agosto", "settembre", "ottobre", "novembre", "dicembre",
    // de
    "um", "uhr", "morgen", "übermorgen", "montag", "dienstag", "mittwoch", "donnerstag", "freitag",
    "samstag", "sonntag", "januar", "februar", "märz", "april", "mai", "juni", "juli", "august",
    "september", "oktober", "dezember",
    // fr
    "à", "heures", "heure", "demain", "après-demain", "lundi", "mardi", "mercredi", "jeudi",
    "vendredi", "samedi", "dimanche", "janvier", "février", "mars", "avril", "juin", "juillet",
    "août", "septembre", "octobre", "décembre",
    // en
    "at", "tomorrow", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
    "pm", "am", "o'clock", "january", "february", "march", "june", "july", "october", "november", "december",
)

// Document words: together with an add word (or in a short phrase) they route to Labs.
private val LAB_WORDS = setOf(
    "referto", "referti", "analisi", "esame", "esami", "risultato", "risultati", "laboratorio",
    "befund", "befunde", "laborbefund", "laborwerte", "blutwerte", "blutbild", "labor",
    "analyse", "analyses", "résultat", "résultats", "bilan", "laboratoire",
    "lab", "labs", "results", "result", "report", "reports", "pdf",
)

// Health-card words: route to Cards instead of Labs.
private val CARD_WORDS = setOf(
    "tessera", "tessere", "karte", "karten", "versichertenkarte",
    "carte", "cartes", "card", "cards",
)

// Verbs that ask to add something rather than describe an event.
private val ADD_WORDS = setOf(
    "carica", "caricare", "carico", "aggiungi", "aggiungere", "importa", "importare",
    "inserisci", "salva", "fotografa", "scansiona", "voglio", "nuovo", "nuova",
    "hochladen", "laden", "lade", "hinzufügen", "importieren", "speichern", "scannen", "neue", "neuen", "neuer",
    "télécharger", "charger", "ajouter", "ajoute", "importer", "enregistrer", "scanner", "nouvelle", "nouveau",
    "upload", "add", "import", "scan", "save", "new",
)

private val WEIGHT_WORDS = setOf(
    "peso", "gewicht", "wiege", "poids", "pèse", "weight", "weigh",
)

// A number followed by a kilo word (several spellings accepted). Anchored to a real kg word so
// "Termin 70 ml" is not read as a weight.
private val KG = Regex(
    "\\d+(?:[.,]\\d)?\\s*(kg|kilo|kili|chili|chilo|chilogrammi|kilogramm|kilogramme|kilogrammes|kilos|kilograms?)\\b",
    RegexOption.IGNORE_CASE,
)
private val PRESSURE_WORDS = setOf(
    "pressione", "blutdruck", "druck", "tension", "pressure", "sys", "dia", "massima", "minima",
)

// Routes one spoken phrase to the kind of entry it asks for; anything unclear is an appointment.
fun talkIntent(text: String): Talk {
    val low = text.lowercase()
    val words = WORD.findAll(low).map { it.value }.toList()
    // Checked first, so a time word or a time like 9:30, 9.30 or 9h30 makes an appointment
    // whatever else is said.
    if (words.any { it in TIME_WORDS } || Regex("\\d{1,2}[:.h]\\d{2}").containsMatchIn(text)) return Talk.APPOINTMENT
    // Five or more words need an add verb before a card or lab word routes anywhere.
    val short = words.size <= 4   // short phrase: a document word alone is enough
    val add = words.any { it in ADD_WORDS }
    // Cards are tested before labs, so a phrase with both a card word and a lab word goes to
    // Cards.
    if (words.any { it in CARD_WORDS } && (add || short)) return Talk.CARD
    if (words.any { it in LAB_WORDS } && (add || short)) return Talk.LAB
    val digits = SpokenNumbers.wordsToDigits(low)   // "settantasette chili" → "77 chili"
    // Both checks must pass: "peso 500" has a weight word, but spokenWeight rejects 500, so the
    // phrase falls through.
    if ((KG.containsMatchIn(digits) || words.any { it in WEIGHT_WORDS }) && spokenWeight(text) != null) return Talk.WEIGHT
    if (SpokenNumbers.heardTwo(text)) return Talk.PRESSURE
    if (words.any { it in PRESSURE_WORDS }) return Talk.PRESSURE
    return Talk.APPOINTMENT
}

// The weight in kg the user said (20–350), tolerating a comma or a spoken decimal point ("77 virgola 5
// chili" → 77.5). Returns null when the phrase carries no weight-shaped number.
fun spokenWeight(text: String): Double? {
    val low = text.lowercase()
    val normalized = SpokenNumbers.wordsToDigits(low).replace(Regex("\\b(virgola|komma|virgule|point)\\b"), ",")
    // Takes the first run of two or three digits and at most one decimal digit, so "5 kg" finds no
    // weight.
    val m = Regex("(\\d{2,3})(?:\\s*[.,]\\s*(\\d))?").find(normalized) ?: return null
    // An absent decimal leaves group 2 empty, so toIntOrNull gives 0; "77,5" → 77 + 5/10 = 77.5.
    val whole = m.groupValues[1].toDouble() + (m.groupValues[2].toIntOrNull() ?: 0) / 10.0
    // A spoken half ("77 e mezzo") adds 0.5 when no decimal digit was said.
    val frac = if (m.groupValues[2].isEmpty() && Regex("\\b(e mezzo|e mezza|und halb|einhalb|et demi|and a half)\\b").containsMatchIn(normalized)) 0.5 else 0.0
    // Outside 20–350 the result is null, so "12 chili" is not a weight.
    return (whole + frac).takeIf { it in 20.0..350.0 }
}
