package ch.bridania.app

import java.time.LocalDate

import org.json.JSONObject

/** Un rendez-vous à notifier : `id` sert de base aux clés de rappel, pour ne pas notifier deux fois. */
data class Appt(val id: String, val day: LocalDate, val time: String?, val what: String, val label: String?) {
    /** Nom affiché : l'étiquette si elle existe, sinon le premier segment du texte (avant « , . ; »),
     *  ou le texte entier si ce segment est vide. */
    val title: String get() = label ?: run {
        // Only the first segment is kept, e.g. "Checkup. Room 4" gives "Checkup".
        val cut = what.split(',', '.', ';').first().trim()
        if (cut.isEmpty()) what else cut
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("day", day.toString()).put("time", time ?: JSONObject.NULL)
        .put("what", what).put("label", label ?: JSONObject.NULL)

    companion object {
        // Any missing field or unparseable day yields null instead of throwing.
        fun from(o: JSONObject): Appt? = try {
            // Compat : les anciens champs « doctor » et « place » sont ajoutés au texte, et le médecin
            // sert d'étiquette quand aucune n'est enregistrée.
            val doc = o.optStr("doctor"); val place = o.optStr("place")
            // For example, what "Checkup", doctor "Dr A" and place "Clinic" give "Checkup, Dr A,
            // Clinic".
            Appt(o.getString("id"), LocalDate.parse(o.getString("day")),
                o.optStr("time"), listOfNotNull(o.getString("what"), doc, place).joinToString(", "),
                o.optStr("label") ?: doc)
        } catch (_: Exception) { null }
    }
}
