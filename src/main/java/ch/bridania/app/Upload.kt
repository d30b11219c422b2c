package ch.bridania.app

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Un invio registrato: momento, data, esito, conteggio e id. */
internal data class Upload(val at: Long, val date: LocalDate?, val outcome: String, val count: Int = 0, val id: String? = null)

/** The upload history kept on the phone ("battito", "labUploads"), newest first, at most 50 tries. */
internal object LabUploads {
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Upload> = try {
        val a = JSONArray(prefs(ctx).getString("labUploads", "[]"))
        (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
            Upload(o.getLong("at"), o.optStr("date")?.let { LocalDate.parse(it) }, o.getString("outcome"), o.optInt("count"), o.optStr("id"))
        } }
    } catch (e: Exception) { emptyList() }

    fun add(ctx: Context, ups: List<Upload>) {
        val a = JSONArray((ups + list(ctx)).take(50).map { u ->
            JSONObject().put("at", u.at).put("date", u.date?.toString()).put("outcome", u.outcome).put("count", u.count).put("id", u.id)
        })
        prefs(ctx).edit().putString("labUploads", a.toString()).apply()
    }
}
