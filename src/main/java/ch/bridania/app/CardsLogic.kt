package ch.bridania.app

import kotlin.math.abs

/** Width-to-height ratio of an ID-1 card (85.6 × 54 mm). */
const val CARD_RATIO = 1.5851852f

const val CARD_HEALTH = "health"
const val CARD_LOYALTY = "loyalty"
const val CARD_PASS = "pass"

const val MED_DECK_MAX = 3

// Words that mark a payment card: brands, payment networks and typical card wording.
private val PAY_WORDS = listOf(
    "visa", "mastercard", "master card", "maestro", "american express", "amex",
    "diners club", "discover", "jcb", "unionpay", "union pay", "v pay", "vpay", "girocard",
    "bancomat", "postcard", "postfinance", "twint", "iban", "debit", "débit",
    "credit card", "carte de crédit", "carte bancaire", "carta di credito",
    "carta di debito", "kreditkarte", "debitkarte",
    "prepaid", "prépayée", "prepagata", "valid thru", "good thru", "valable jusqu",
)

// Words that mark a state-issued identity document.
private val ID_WORDS = listOf(
    // Italian
    "carta d'identità", "carta d’identità", "carta di identità",
    "documento d'identità", "documento di identità", "passaporto",
    "patente di guida", "patente", "permesso di soggiorno",
    // German
    "personalausweis", "identitätskarte", "reisepass", "führerausweis", "führerschein",
    "aufenthaltstitel", "aufenthaltsbewilligung", "ausländerausweis",
    // French
    "carte d'identité", "carte d’identité", "carte nationale d'identité",
    "carte nationale d’identité", "passeport", "permis de conduire",
    "titre de séjour", "permis de séjour",
    // English
    "identity card", "passport", "driving licence", "driving license", "driver license",
    "driver's license", "residence permit",
    // Spanish
    "documento de identidad", "pasaporte", "permiso de conducción",
    "permiso de conducir",
)

// Words that mark a health insurance card.
private val HEALTH_WORDS = listOf(
    // German
    "krankenkasse", "krankenversicherung", "versichertenkarte", "versicherungskarte",
    "gesundheitskarte", "egk", "ahv",
    // Italian
    "assicurazione malattia", "cassa malati", "cassa malattia", "tessera sanitaria",
    "servizio sanitario", "codice fiscale",
    // French
    "assurance maladie", "caisse maladie", "carte d'assuré", "carte d’assuré",
    "carte vitale", "assurance-maladie",
    // English
    "health insurance", "insurance card", "european health insurance card", "ehic",
    // Spanish, Italian
    "tarjeta sanitaria", "tessera europea",
    // insurer brands, because a card may print only that
    "helsana", "swica", "css", "sanitas", "concordia", "visana", "groupe mutuel", "assura",
    "kpt", "atupri", "ökk", "sympany", "egk-gesundheitskasse", "aquilana", "sana24",
    "vivacare", "agrisano", "philos", "mutuel", "aok", "barmer", "techniker", "dak",
)

// Gyms, memberships and travel passes
private val PASS_WORDS = listOf(
    "abo",
    "abonnement", "abbonamento", "fitness", "gym", "palestra", "piscina", "schwimmbad",
    "hallenbad", "piscine", "mitglied", "mitgliedschaft", "membre", "member",
    "membership", "socio", "tessera socio", "jahreskarte", "saisonkarte",
    "ga travelcard", "halbtax", "demi-tarif", "metà-prezzo", "sbb", "cff", "ffs",
    "swisspass", "travelcard", "monatskarte", "trenitalia", "navigo", "bvg",
    "sport", "yoga", "crossfit", "skipass", "ski pass",
)

/**
 * Fits a deck of [n] cards into [maxH]. The card height shrinks first; once it would drop
 * below [minCard], the card keeps at most [minCard] and the peek between cards is squeezed
 * instead, but never below [minPeek]. Returns the card height and the peek.
 */
fun deckFit(
    n: Int,
    cardH: Float,
    peek: Float,
    maxH: Float,
    minCard: Float = 84f,
    minPeek: Float = 18f,
): Pair<Float, Float> {
    if (n <= 0) return cardH to peek
    var p = peek
    val span = (n - 1).toFloat()
    // With n = 4, cardH 200, peek 52 and maxH 300, the card is 300 − 156 = 144, which stays at or
    // above minCard.
    var c = minOf(cardH, maxH - p * span)
    if (c < minCard) {
        c = minOf(cardH, minCard)
        // With maxH 200 the card would be 44, so it is set to 84 and the peek to (200 − 84) / 3 ≈
        // 38.7. The minPeek floor can push the deck past maxH.
        if (n > 1) p = ((maxH - c) / span).coerceAtLeast(minPeek)
    }
    return c to p
}

/**
 * Top offset and z-order of each of [n] stacked cards, plus the total height of the pile.
 *
 * With [front] in range, that card sits on top at z 100 and the other cards follow below it,
 * [gap] past its bottom edge and [slice] apart. Otherwise every card lies [peek] below the
 * previous one.
 */
fun deckLayout(
    n: Int,
    front: Int?,
    cardH: Float,
    peek: Float = 52f,
    slice: Float = 22f,
    gap: Float = 104f,
): Pair<List<DeckSpot>, Float> {
    if (n <= 0) return emptyList<DeckSpot>() to 0f
    // A null or out-of-range front falls back to a plain stack. For n = 3 and cardH 100 the tops
    // are 0, 52 and 104, with height 204.
    if (front == null || front !in 0 until n) {
        val spots = List(n) { i -> DeckSpot(peek * i, i.toFloat()) }
        return spots to peek * (n - 1) + cardH
    }
    var rank = 0
    val spots = List(n) { i ->
        if (i == front) {
            DeckSpot(0f, 100f)
        } else {
            // rank++ hands out 0, 1, 2… only to the cards that are not in front. With n = 3, front
            // = 1 and cardH = 100, the tops are 204, 0 and 226.
            DeckSpot(cardH + gap + slice * rank, rank++.toFloat())
        }
    }
    val last = n - 1
    // The last card behind sits at cardH + gap + slice·(last − 1) and ends cardH lower: with n = 3
    // and cardH = 100 this gives 100 + 104 + 22 + 100 = 326. A lone front card gives just cardH.
    val height = cardH + if (last == 0) 0f else gap + slice * (last - 1) + cardH
    return spots to height
}

/** Peek between medication cards: tighter once the deck holds three or more. */
fun medDeckPeek(n: Int): Float = if (n >= 3) 30f else 44f

/** Whether the text reads like a payment card: by its wording, or by a card number of
 *  15 to 19 digits starting with 2 to 6 that passes the Luhn check. */
fun isPaymentCard(text: String): Boolean {
    val lower = text.lowercase()
    val padded = " ${lower.replace(Regex("\\s+"), " ")} "
    // The lookarounds stop a word from matching inside a longer word, which matters for short
    // entries like "amex".
    if (PAY_WORDS.any { padded.contains(Regex("(?<![a-zà-ÿ])${Regex.escape(it)}(?![a-zà-ÿ])")) }) return true
    // This runs on the original text. Groups may be split by spaces or dashes, and only 15 to 19
    // digits starting with 2 to 6 are checked.
    return Regex("""\d{4}(?:[ -]?\d{4,6}){2,4}""").findAll(text).any { m ->
        val digits = m.value.filter { it.isDigit() }
        digits.length in 15..19 && digits[0] in '2'..'6' && luhn(digits)
    }
}

private fun luhn(digits: String): Boolean {
    var sum = 0
    digits.reversed().forEachIndexed { i, c ->
        var d = c - '0'
        // Every second digit from the right is doubled. Subtracting 9 sums the digits of the
        // product, so 8 becomes 16 and then 7.
        if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
        sum += d
    }
    return sum % 10 == 0
}

/** Whether the text reads like an identity document: by its wording, or by a
 *  machine-readable zone with a double chevron inside a run of MRZ characters. */
fun isIdentityDocument(text: String): Boolean {
    val lower = text.lowercase().replace('\u2019', '\'')
    val padded = " ${lower.replace(Regex("\\s+"), " ")} "
    if (ID_WORDS.any { padded.contains(Regex("(?<![a-zà-ÿ])${Regex.escape(it.replace('\u2019', '\''))}(?![a-zà-ÿ])")) }) return true
    // Only uppercase counts, so the raw text is used. Spaces are removed so that a spaced MRZ line
    // still matches.
    return Regex("""[A-Z0-9<]{5,}<<[A-Z0-9<]{3,}""")
        .containsMatchIn(text.replace(" ", ""))
}

/** Why a decoded card must not be stored, or null when it may be. */
fun cardRefusal(text: String): CardRefusal? = when {
    // Payment is checked first, so text that matches both reports PAYMENT.
    isPaymentCard(text) -> CardRefusal.PAYMENT
    isIdentityDocument(text) -> CardRefusal.IDENTITY
    else -> null
}

/** Angle of the line between two points, degrees from the x axis. */
fun lineAngle(x0: Float, y0: Float, x1: Float, y1: Float): Float =
    Math.toDegrees(Math.atan2((y1 - y0).toDouble(), (x1 - x0).toDouble())).toFloat()

/** Shared tilt of a set of line angles: their median, or 0 when fewer than two angles are
 *  given, when fewer than half of them lie within 6 degrees of the median, or when the
 *  median is below 1 or above 35 degrees. */
fun cardTilt(angles: List<Float>): Float {
    if (angles.size < 2) return 0f
    // For an even count this takes the upper middle value, so [2, 4, 10, 12] gives 10.
    val median = angles.sorted()[angles.size / 2]
    // At least half the angles must lie within 6 degrees of the median. With [3, 4, 20] two of
    // three do, so the tilt is kept.
    if (angles.count { abs(it - median) < 6f } * 2 < angles.size) return 0f
    if (abs(median) < 1f || abs(median) > 35f) return 0f
    return median
}

/**
 * Crop rectangle (left, top, right, bottom) of a card-shaped frame around the text box
 * [l], [t], [r], [b] on a [w] × [h] photo, or null when the photo already has the card
 * ratio, when fewer than two lines or too narrow a box were found, or when the frame would
 * cover nearly the whole photo.
 */
fun cardFrame(w: Float, h: Float, l: Float, t: Float, r: Float, b: Float, lines: Int): FloatArray? {
    val aspect = maxOf(w, h) / minOf(w, h)
    if (abs(aspect - CARD_RATIO) < 0.12f) return null // already shaped like a card
    if (lines < 2 || (r - l) < 0.2f * w) return null
    var fitW = (r - l) * 1.28f
    var fitH = (b - t) * 1.5f
    // A 400 × 100 box pads to 512 × 150, then grows to about 512 × 323 to reach the card ratio.
    if (fitW / fitH > CARD_RATIO) fitH = fitW / CARD_RATIO else fitW = fitH * CARD_RATIO
    if (fitW > w) { fitW = w; fitH = w / CARD_RATIO }
    if (fitH > h) { fitH = h; fitW = h * CARD_RATIO }
    if (fitW >= 0.92f * w && fitH >= 0.92f * h) return null // cannot be improved on
    // The centre is clamped so the frame stays inside the photo.
    val cx = ((l + r) / 2f).coerceIn(fitW / 2f, w - fitW / 2f)
    val cy = ((t + b) / 2f).coerceIn(fitH / 2f, h - fitH / 2f)
    return floatArrayOf(cx - fitW / 2f, cy - fitH / 2f, cx + fitW / 2f, cy + fitH / 2f)
}

/** What a card is for, by its own wording: health, pass, or loyalty otherwise. */
fun cardKind(text: String): String {
    val padded = " ${text.lowercase().replace('\u2019', '\'').replace(Regex("\\s+"), " ")} "
    fun has(words: List<String>) = words.any {
        padded.contains(Regex("(?<![a-zà-ÿ])${Regex.escape(it.replace('\u2019', '\''))}(?![a-zà-ÿ])"))
    }
    return when {
        // Health wins over pass, so a card that says both "krankenkasse" and "member" counts as
        // health.
        has(HEALTH_WORDS) -> CARD_HEALTH
        has(PASS_WORDS) -> CARD_PASS
        else -> CARD_LOYALTY
    }
}

/** Where one card of a deck sits: its top offset and its z-order. */
data class DeckSpot(val top: Float, val z: Float)
