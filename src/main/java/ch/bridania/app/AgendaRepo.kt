package ch.bridania.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Sincronizzazione dell’agenda con il server.
object AgendaRepo {

    // Testo dell’appunto → proposta strutturata restituita dal server.
    suspend fun parse(pid: String?, text: String, alternatives: List<String> = emptyList()): JSONObject {
        // The phone's own date is sent with the text, so the same text may be parsed differently
        // on another day.
        val today = Z.today().toString()
        return Api.call(
            "POST", "/v1/agenda/parse",
            JSONObject().put("text", text).put("alternatives", JSONArray(alternatives)).put("today", today), pid
        )
    }

    // Salva (sostituisce) l’agenda sul server. Con enable=true esprime il consenso.
    suspend fun put(pid: String?, list: List<Appt>, consentText: String? = null) {
        val o = JSONObject().put("items", JSONArray(list.map { it.toJson() }))
        // Consent fields are added only when consentText is given; a plain save never sends
        // "enable".
        if (consentText != null) o.put("enable", true).put("consentText", consentText)
        Api.call("PUT", "/v1/agenda", o, pid)
    }

    // Carica l’agenda. L’errore propaga (niente finta lista vuota).
    suspend fun get(pid: String?): List<Appt> {
        // A missing "items" gives an empty list, and entries that Appt.from rejects are dropped.
        val root = Api.call("GET", "/v1/agenda", null, pid)
        val arr = root.optJSONArray("items") ?: JSONArray()
        val out = ArrayList<Appt>()
        for (i in 0 until arr.length()) Appt.from(arr.getJSONObject(i))?.let { out.add(it) }
        return out
    }

    suspend fun deleteAll(pid: String?) {
        Api.call("DELETE", "/v1/agenda", null, pid)
    }

    // Segnala al server che la persona usa l’agenda. Gli errori vengono ignorati.
    suspend fun used(pid: String?) {
        if (pid == null) return
        try {
            Api.call("POST", "/v1/alive", JSONObject().put("used", true), pid)
        } catch (e: Exception) {
        }
    }

    // Se consentito, spedisce l’agenda locale al server; in caso di errore la
    // segna come "dirty". Non lancia mai.
    suspend fun sync(ctx: Context, pid: String?) {
        // Without a person or consent nothing is sent, and the dirty flag is left as it was.
        if (pid == null || !AgendaStore.webOn(ctx)) return
        try {
            put(pid, AgendaStore.load(ctx))
            // The flag is cleared only after the PUT returns without error.
            AgendaStore.setDirty(ctx, false)
        } catch (e: Exception) {
            AgendaStore.setDirty(ctx, true)
        }
    }
}
