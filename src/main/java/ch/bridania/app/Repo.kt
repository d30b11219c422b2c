package ch.bridania.app

import org.json.JSONObject

// The server calls beside WeightRepo/LabsRepo/AgendaRepo: sign-up, blood pressure readings,
// the person's account and what the settings screens send.
object Repo {
    // A setup code makes (or, on a retry from the same phone, finds) the person; gives its id.
    suspend fun register(code: String): String =
        Api.call("POST", "/v1/register", JSONObject().put("code", code).put("publicKey", Keys.publicKeyB64()), null)
            .getString("personId")

    // Google ID token → the person holding that Google account, else the one holding this phone's
    // key (linking), else a new one when create is set.
    suspend fun google(idToken: String, code: String?, create: Boolean): String =
        Api.call("POST", "/v1/google", JSONObject().put("idToken", idToken).put("code", code ?: JSONObject.NULL)
            .put("create", create).put("publicKey", Keys.publicKeyB64()), null).getString("personId")

    // Newest first.
    suspend fun list(pid: String): List<Reading> {
        val arr = Api.call("GET", "/v1/readings", null, pid).getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Reading(o.getString("id"), o.getLong("takenAt"), o.getString("period"), o.getInt("sis"), o.getInt("dia"),
                o.optString("source", "photo"))
        }.sortedWith(DescendingReadingComparator)
    }

    suspend fun voice(pid: String, sis: Int, dia: Int, at: Long) = add(pid, sis, dia, at, "voice")

    suspend fun photo(pid: String, sis: Int, dia: Int, at: Long) = add(pid, sis, dia, at, "photo")

    private suspend fun add(pid: String, sis: Int, dia: Int, at: Long, source: String) {
        Api.call("POST", "/v1/readings",
            JSONObject().put("sis", sis).put("dia", dia).put("takenAt", at).put("source", source), pid)
    }

    suspend fun delete(pid: String, id: String) {
        Api.call("DELETE", "/v1/readings/$id", null, pid)
    }

    suspend fun me(pid: String): Me {
        val o = Api.call("GET", "/v1/me", null, pid)
        val s = o.optJSONObject("sub") ?: JSONObject()
        fun long(j: JSONObject, k: String) = if (j.isNull(k)) null else j.optLong(k)
        fun int(j: JSONObject, k: String) = if (j.isNull(k)) null else j.optInt(k)
        return Me(
            isAdmin = o.optBoolean("isAdmin"), billingMode = o.optString("billingMode"),
            hasGoogle = o.optBoolean("hasGoogle"), email = o.optStr("email"), googleOn = o.optBoolean("googleOn"),
            disclaimerOk = o.optBoolean("disclaimerOk", true), appMinVersion = o.optInt("appMinVersion"),
            sub = Sub(
                required = s.optBoolean("required"), active = s.optBoolean("active", true), until = long(s, "until"),
                state = s.optString("state"), scan = s.optString("scan", "on"), trialUntil = long(s, "trialUntil"),
                trialStarted = s.optBoolean("trialStarted"), scansLeft = int(s, "scansLeft"),
                scansUsed = int(s, "scansUsed"), deleteAt = long(s, "deleteAt")),
            subscriptionOn = o.optBoolean("subscriptionOn"), ownerClaim = o.optBoolean("ownerClaim"),
        )
    }

    suspend fun deleteAccount(pid: String) {
        Api.call("DELETE", "/v1/me", null, pid)
    }

    // The server forgets this phone's key for the person.
    suspend fun signOut(pid: String) {
        Api.call("POST", "/v1/signout", null, pid)
    }

    // Records which notice text was accepted, in which language, from which app and phone.
    suspend fun acceptNotice(pid: String, version: String, lang: String, text: String, app: String, device: String) {
        Api.call("POST", "/v1/notice", JSONObject().put("version", version).put("lang", lang).put("text", text)
            .put("app", app).put("device", device), pid)
    }

    // A one-use dashboard address; it already carries a query string.
    suspend fun webDashUrl(pid: String): String = Api.call("POST", "/v1/web/link", null, pid).getString("url")

    suspend fun feedback(pid: String, text: String) {
        Api.call("POST", "/v1/feedback", JSONObject().put("text", text), pid)
    }

    // Null when the code made this person the owner, else the problem to show.
    suspend fun ownerClaim(pid: String, code: String): String? = try {
        Api.call("POST", "/v1/owner/claim", JSONObject().put("code", code), pid); null
    } catch (e: ApiException) {
        when (e.code) {
            "claim_wrong" -> t(R.string.owner_claim_wrong)
            "claim_many" -> t(R.string.owner_claim_many)
            else -> e.message
        }
    }

    // The diet layout (dietLayout) → {days: [{day, meals: [{when, foods}]}]}, as DietStore.save keeps it.
    suspend fun dietRead(pid: String, layout: String): JSONObject =
        Api.call("POST", "/v1/diet/read", JSONObject().put("layout", layout), pid)
}
