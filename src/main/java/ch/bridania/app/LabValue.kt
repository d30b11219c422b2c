package ch.bridania.app

import org.json.JSONObject

data class LabValue(val code: String, val value: String, val unit: String, val reference: String, val label: String = "") {
    /**
     * Label is written as "name" only when code is empty, so a coded value's label is not kept in
     * this JSON.
     */
    fun json(): JSONObject = JSONObject().put("code", code).put("value", value).put("unit", unit).put("reference", reference)
        .apply { if (code.isEmpty()) put("name", label) } // the name is only stored for rows without a code

    // Row identity: the code when there is one; otherwise the normalized
    // name, plus "|%" for percentage analytes:
    // the same name in % and in absolute units are different rows.
    val key: String get() = if (code.isEmpty()) "n:" + labNameKey(label) + if (unit == "%") "|%" else "" else code
}
