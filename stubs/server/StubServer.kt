// Stands in for the HINT 365 backend server: an in-process HTTPS server on 127.0.0.1 with its data in memory.
package ch.bridania.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    class Person(val id: String) {
        var key: String? = null            // the phone's public key (base64 DER); null after sign-out
        var google: String? = null
        var email: String? = null
        var admin = false
        var notice: JSONObject? = null     // the accepted notice as the app sent it
        val sub = JSONObject()             // what /v1/me sends as "sub" (deletion, renewal, AI trial dates), set as an operator would
        var claimTries = 0
        var agendaOn = false
        var consentText: String? = null
        var agenda = JSONArray()
        val data = mapOf("readings" to LinkedHashMap<String, JSONObject>(), "weight" to LinkedHashMap(),
            "labs" to LinkedHashMap())
    }

    private class Err(val status: Int, val code: String) : Exception(code)
    private class Reply(val status: Int, val body: String, val type: String = "application/json",
                        val headers: Map<String, String> = emptyMap())

    val persons = LinkedHashMap<String, Person>()
    val invites = LinkedHashMap<String, String?>()   // setup code → person that used it
    val pairs = LinkedHashMap<String, String?>()     // PC pairing code → person that claimed it
    val webLinks = LinkedHashMap<String, String>()   // dashboard token → person
    val feedback = ArrayList<Pair<String, String>>() // person → text
    val scanOutcomes = ArrayList<String>() // retake reasons the app reported
    val errors = ArrayList<JSONObject>()             // {code, where, detail, device}
    val alive = ArrayList<Pair<String, JSONObject>>()
    /** Extra /v1/status fields (androidMin, androidNext, androidNextAt, notice {id,title,text}). */
    val status = JSONObject()
    /** What /v1/status names as "api" (a move) and what /v1/where names as "next". */
    var home: String? = null
    var next = ""
    /** /v1/status answers 403 app_disabled. */
    var appDisabled = false
    var ownerCode: String? = null
    val zone: ZoneId = ZoneId.of("Europe/Zurich")
    lateinit var base: String
        private set
    private val servers = LinkedHashMap<String, HttpsServer>()
    private val lock = Any()

    /** Starts the main listener once; returns its base, e.g. https://127.0.0.1:40123. */
    fun start(): String = synchronized(lock) { if (!::base.isInitialized) base = listen(); base }

    /** Points the app at the main listener (SharedPreferences "server", key "api"); call before MainActivity starts. */
    fun use(ctx: Context) {
        ctx.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("api", start()).commit()
    }

    /** Another listener on the same data (a server move); returns its base. */
    fun listen(): String {
        val ssl = tls()
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        val at = "https://127.0.0.1:${s.address.port}"
        s.createContext("/") { handle(it, at) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // Started from a daemon thread so its dispatcher thread is a daemon too and never keeps the JVM up.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        synchronized(lock) { servers[at] = s }
        return at
    }

    fun stop(at: String) { synchronized(lock) { servers.remove(at) }?.stop(0) }

    /** A one-use setup code for the setup screen. */
    fun inviteCode(): String = ("HINT-" + UUID.randomUUID().toString().take(8).uppercase()).also { synchronized(lock) { invites[it] = null } }

    /** A one-use code as the PC page shows it (its QR holds base/pc#p=code). */
    fun pairCode(): String = UUID.randomUUID().toString().replace("-", "").also { synchronized(lock) { pairs[it] = null } }

    fun newOwnerCode(): String = UUID.randomUUID().toString().take(8).also { ownerCode = it }

    /** An (unsigned) Google ID token for an account; the server takes its sub and email. */
    fun googleToken(email: String, sub: String = email): String {
        fun b(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        // Tokens that Google actually issues are JWTs signed with RS256, and their payload also
        // carries aud, iat and exp. This one has alg none, a placeholder signature of "x", and
        // only iss, sub and email. It is accepted only where the payload is read without checking
        // the signature, as /v1/google does here.
        return b("""{"alg":"none"}""") + "." +
            b(JSONObject().put("iss", "https://accounts.google.com").put("sub", sub).put("email", email).toString()) + ".x"
    }

    fun reset() = synchronized(lock) {
        listOf(persons, invites, pairs, webLinks).forEach { it.clear() }
        feedback.clear(); scanOutcomes.clear(); errors.clear(); alive.clear()
        status.keys().asSequence().toList().forEach { status.remove(it) }
        home = null; next = ""; appDisabled = false; ownerCode = null
    }

    // One keystore per JVM (Robolectric may load this class more than once): made with keytool,
    // trusted by HttpsURLConnection.
    private fun tls(): SSLContext {
        val pw = "stubpass".toCharArray()
        val file = System.getProperty("hint.stub.keystore")?.let(::File) ?: run {
            val f = File.createTempFile("stub-server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", f.path, "-storepass", "stubpass", "-keypass", "stubpass")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0 && f.exists()) { "keytool: $out" }
            System.setProperty("hint.stub.keystore", f.path)
            f
        }
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pw) }
        val server = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val cert: Certificate = ks.getCertificate("stub")
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("stub", cert) }
        val tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(trust) }
        val client = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
        SSLContext.setDefault(client)
        return server
    }

    private fun handle(ex: HttpExchange, own: String) {
        val r = try {
            route(ex, own, ex.requestBody.readBytes())
        } catch (e: Err) {
            Reply(e.status, JSONObject().put("code", e.code).toString())
        } catch (e: Exception) {
            Reply(if (e is org.json.JSONException) 400 else 500,
                JSONObject().put("code", if (e is org.json.JSONException) "generic" else "server").toString())
        }
        ex.responseHeaders.add("Content-Type", r.type + "; charset=utf-8")
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = r.body.toByteArray()
        if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(r.status, -1)
        else { ex.sendResponseHeaders(r.status, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
        ex.close()
    }

    private fun ok(o: JSONObject = JSONObject()) = Reply(200, o.toString())
    private fun page(title: String, body: String, headers: Map<String, String> = emptyMap()) =
        Reply(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1>$body</body></html>", "text/html", headers)

    private fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // X-Sig over METHOD\nPATH\nTS\nsha256hex(body), as Api.kt signs it.
    private fun signed(ex: HttpExchange, key: String?, body: ByteArray): Boolean = try {
        val pub: PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
        val payload = "${ex.requestMethod}\n${ex.requestURI}\n${ex.requestHeaders.getFirst("X-Ts")}\n${sha256Hex(body)}"
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(payload.toByteArray()); verify(Base64.getDecoder().decode(ex.requestHeaders.getFirst("X-Sig")))
        }
    } catch (_: Exception) { false }

    private fun person(ex: HttpExchange, body: ByteArray): Person {
        val p = ex.requestHeaders.getFirst("X-Person")?.let { synchronized(lock) { persons[it] } }
        if (p?.key == null || !signed(ex, p.key, body)) throw Err(401, "unauthorized")
        return p
    }

    private fun newPerson() = Person(UUID.randomUUID().toString()).also { persons[it.id] = it }

    private fun route(ex: HttpExchange, own: String, raw: ByteArray): Reply {
        val m = ex.requestMethod
        val path = ex.requestURI.path
        val j = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))
        when {
            path == "/v1/where" -> return ok(JSONObject().put("service", "hint365").put("api", own).put("next", next))
            path == "/v1/status" -> {
                if (appDisabled) throw Err(403, "app_disabled")
                return ok(JSONObject(status.toString()).put("api", home ?: own).put("next", next))
            }
            path == "/v1/register" && m == "POST" -> {
                val key = j.optString("publicKey")
                if (!signed(ex, key, raw)) throw Err(401, "unauthorized")
                val code = j.optString("code").trim().uppercase()
                synchronized(lock) {
                    if (code !in invites) throw Err(404, "not_found")
                    val p = invites[code]?.let { persons[it] }?.takeIf { it.key == key }
                        ?: if (invites[code] == null) newPerson() else throw Err(409, "invite_used")
                    invites[code] = p.id; p.key = key
                    return ok(JSONObject().put("personId", p.id))
                }
            }
            path == "/v1/google" && m == "POST" -> {
                val key = j.optString("publicKey")
                if (!signed(ex, key, raw)) throw Err(401, "unauthorized")
                val claims = try {
                    JSONObject(String(Base64.getUrlDecoder().decode(j.getString("idToken").split(".")[1])))
                } catch (_: Exception) { throw Err(401, "google_failed") }
                val sub = claims.optString("sub").ifEmpty { throw Err(401, "google_failed") }
                synchronized(lock) {
                    val p = persons.values.firstOrNull { it.google == sub }
                        ?: persons.values.firstOrNull { it.key == key && it.google == null } ?: newPerson()
                    p.google = sub; p.email = claims.optString("email").ifEmpty { null }; p.key = key
                    return ok(JSONObject().put("personId", p.id).put("email", p.email ?: JSONObject.NULL))
                }
            }
            path == "/v1/errors" && m == "POST" -> {
                synchronized(lock) { errors.add(j.put("device", ex.requestHeaders.getFirst("X-Device") ?: JSONObject.NULL)) }
                return ok()
            }
            path == "/v1/agenda/parse" && m == "POST" -> {
                if (ex.requestHeaders.containsKey("X-Person")) person(ex, raw)
                if (j.optString("text").isBlank()) throw Err(422, "not_understood")
                val today = try { LocalDate.parse(j.optString("today")) } catch (_: Exception) { LocalDate.now(zone) }
                val alts = j.optJSONArray("alternatives") ?: JSONArray()
                return ok(StandIns.appointment(listOf(j.optString("text")) + (0 until alts.length()).map { alts.getString(it) }, today))
            }
            path.startsWith("/news/") -> {
                val (src, items) = news(own)
                val item = items.firstOrNull { it.getString("url") == own + path } ?: throw Err(404, "not_found")
                val deny = src.any { it.getString("id") == item.getString("source") && it.optBoolean("deny") }
                return page(item.getString("title"), "<p>${item.optString("text")}</p>",
                    if (deny) mapOf("X-Frame-Options" to "DENY") else emptyMap())
            }
            path == "/pc" -> return page("HINT 365 PC", "<p>$own/pc#p=${pairCode()}</p>")
            path == "/web" -> {
                val p = synchronized(lock) { webLinks.remove(ex.requestURI.query.orEmpty().substringAfter("k=").substringBefore('&'))?.let { persons[it] } }
                    ?: throw Err(403, "unauthorized")
                return page("HINT 365", p.data.getValue("readings").values.joinToString("") { "<p>${it.getInt("sis")}/${it.getInt("dia")}</p>" })
            }
            !path.startsWith("/v1/") -> throw Err(404, "not_found")
        }
        val p = person(ex, raw)
        if (path == "/v1/scan" && m == "POST") return ok(StandIns.scan(Base64.getMimeDecoder().decode(j.getString("photo"))))
        synchronized(lock) { return personal(p, m, path, j, own) }
    }

    private fun personal(p: Person, m: String, path: String, j: JSONObject, own: String): Reply {
        val seg = path.removePrefix("/v1/").split("/")
        val coll = p.data[seg[0]]
        when {
            coll != null && m == "GET" && seg.size == 1 -> return ok(JSONObject().put("items", JSONArray(coll.values.toList())))
            coll != null && m == "DELETE" && seg.size == 2 ->
                return if (coll.remove(seg[1]) != null) ok() else throw Err(404, "not_found")
            coll != null && m == "POST" && seg.size == 1 -> {
                val o = when (seg[0]) {
                    "readings" -> {
                        val at = j.getLong("takenAt")
                        val h = Instant.ofEpochMilli(at).atZone(zone).hour
                        JSONObject().put("id", UUID.randomUUID().toString()).put("takenAt", at)
                            .put("period", if (h in 5..11) "morning" else if (h in 12..17) "afternoon" else "evening")
                            .put("sis", j.getInt("sis")).put("dia", j.getInt("dia")).put("source", j.getString("source"))
                    }
                    "weight" -> JSONObject().put("id", UUID.randomUUID().toString()).put("takenAt", j.getLong("spokenAt"))
                        .put("kg", j.getDouble("kg"))
                    else -> {
                        val hash = j.optString("fileHash")
                        if (hash.isNotEmpty() && coll.values.any { it.optString("fileHash") == hash && it.getString("id") != j.getString("id") })
                            throw Err(409, "duplicate")
                        JSONObject().put("id", j.getString("id")).put("t", j.getLong("takenAt")).put("c", System.currentTimeMillis())
                            .put("fileHash", hash).put("items", j.getJSONArray("items"))
                    }
                }
                coll[o.getString("id")] = o
                return ok(JSONObject().put("id", o.getString("id")))
            }
        }
        when ("$m $path") {
            "GET /v1/me" -> return ok(JSONObject().put("isAdmin", p.admin).put("billingMode", "free")
                .put("hasGoogle", p.google != null).put("email", p.email ?: JSONObject.NULL).put("googleOn", true)
                .put("disclaimerOk", p.notice != null).put("appMinVersion", 0).put("sub", p.sub)
                .put("subscriptionOn", false).put("ownerClaim", ownerCode != null && persons.values.none { it.admin }))
            "DELETE /v1/me" -> { persons.remove(p.id); return ok() }
            "POST /v1/signout" -> { p.key = null; return ok() }
            "POST /v1/notice" -> { p.notice = j.put("at", System.currentTimeMillis()); return ok() }
            "POST /v1/web/link" -> {
                val token = UUID.randomUUID().toString().replace("-", "")
                webLinks[token] = p.id
                return ok(JSONObject().put("url", "$own/web?k=$token"))
            }
            "POST /v1/web/pair" -> {
                val code = j.optString("code")
                if (code !in pairs || pairs[code] != null) throw Err(409, "pair_gone")
                pairs[code] = p.id
                return ok()
            }
            "POST /v1/feedback" -> { feedback.add(p.id to j.getString("text")); return ok() }
            "POST /v1/scan/outcome" -> { scanOutcomes.add(j.getString("reason")); return ok() }
            "POST /v1/owner/claim" -> {
                if (p.claimTries >= 5) throw Err(429, "claim_many")
                if (ownerCode == null || j.optString("code") != ownerCode) { p.claimTries++; throw Err(409, "claim_wrong") }
                p.admin = true; ownerCode = null
                return ok()
            }
            "POST /v1/alive" -> { alive.add(p.id to j); return ok() }
            "PUT /v1/agenda" -> {
                if (j.optBoolean("enable")) { p.agendaOn = true; p.consentText = j.optString("consentText") }
                if (!p.agendaOn) throw Err(403, "consent_required")
                p.agenda = j.getJSONArray("items")
                return ok()
            }
            "DELETE /v1/agenda" -> { p.agenda = JSONArray(); p.agendaOn = false; p.consentText = null; return ok() }
            "GET /v1/news" -> {
                val (src, items) = news(own)
                return ok(JSONObject().put("sources", JSONArray(src)).put("items", JSONArray(items)))
            }
            "POST /v1/diet/read" -> return ok(StandIns.diet(j.getString("layout")) ?: throw Err(422, "not_diet"))
        }
        throw Err(404, "not_found")
    }

    // stubs/server/news.json: item "path" is served here, "ago" gives its day; sources with "deny"
    // send X-Frame-Options DENY.
    private fun news(own: String): Pair<List<JSONObject>, List<JSONObject>> {
        val n = JSONObject(File("stubs/server/news.json").readText())
        val host = own.removePrefix("https://").substringBefore(':')
        val src = n.getJSONArray("sources").let { a -> (0 until a.length()).map { a.getJSONObject(it).put("hosts", JSONArray(listOf(host))) } }
        val items = n.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
            it.put("url", own + it.getString("path")).put("day", LocalDate.now(zone).minusDays(it.optLong("ago")).toString())
        }
        return src to items
    }
}
