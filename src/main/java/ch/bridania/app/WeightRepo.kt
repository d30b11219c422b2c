/*
 * Wraps the person-scoped weight endpoints of Api. list turns the items array into WeightReading
 * values, save posts kg with spokenAt, and delete removes a reading by id.
 */
package ch.bridania.app

import org.json.JSONObject

/** Peso: elenco, salvataggio e cancellazione tramite API. */
object WeightRepo {

    suspend fun list(pid: String): List<WeightReading> {
        // Any missing field makes the getters throw JSONException.
        val a = Api.call("GET", "/v1/weight", body = null, personId = pid)
        val arr = a.getJSONArray("items")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            WeightReading(o.getString("id"), o.getLong("takenAt"), o.getDouble("kg"))
        }
    }

    suspend fun save(pid: String, kg: Double, spokenAt: Long) {
        val body = JSONObject().put("kg", kg).put("spokenAt", spokenAt)
        Api.call("POST", "/v1/weight", body = body, personId = pid)
    }

    suspend fun delete(pid: String, id: String) {
        Api.call("DELETE", "/v1/weight/$id", body = null, personId = pid)
    }
}
