/*
 * Wraps the labs endpoints of Api.call, each sent with pid: list parses the response into
 * LabReport objects with their LabValue entries, save posts one day's values, and delete removes a
 * report by id. JSON lookups throw on missing keys, so callers catch errors around these calls.
 */
package ch.bridania.app

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object LabsRepo {
    suspend fun list(pid: String): List<LabReport> {
        val j = Api.call("GET", "/v1/labs", null, pid)
        val arr = j.getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val vals = o.getJSONArray("items")
            LabReport(
                id = o.getString("id"),
                t = o.getLong("t"),
                at = o.optLong("c", o.getLong("t")),
                values = (0 until vals.length()).map { h ->
                    val v = vals.getJSONObject(h)
                    // getString throws when a key is missing, so one malformed value fails the
                    // whole list.
                    val code = v.getString("code")
                    val value = v.getString("value")
                    val unit = v.getString("unit")
                    val reference = v.getString("reference")
                    // The name is only read for values without a code
                    val name = if (code.isEmpty()) v.optString("name") else ""
                    LabValue(
                        code = code,
                        label = name,
                        value = value,
                        unit = unit,
                        reference = reference
                    )
                }
            )
        }
    }

    suspend fun save(pid: String, id: String, date: LocalDate, values: List<LabValue>, fileHash: String): JSONObject {
        // Midnight in Zurich time, so a given date maps to the same instant whatever the device's
        // time zone.
        val ms = date.atStartOfDay(ZoneId.of("Europe/Zurich")).toInstant().toEpochMilli()
        val body = JSONObject()
            .put("id", id)
            .put("takenAt", ms)
            .put("auto", true)
            .put("fileHash", fileHash)
            .put("items", JSONArray(values.map { it.json() }))
        // The parsed server response is returned as-is.
        return Api.call("POST", "/v1/labs", body, pid)
    }

    suspend fun delete(pid: String, id: String) {
        Api.call("DELETE", "/v1/labs/" + id, null, pid)
    }
}
