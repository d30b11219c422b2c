package ch.bridania.app

import android.content.Context

import java.time.LocalDate

import org.json.JSONObject

// Storico dei passi (ultimi ~400 giorni), raccolto man mano che l'app li legge da
// Google Fit. Solo i valori noti (mai gli sconosciuti/buchi).
object StepsLog {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    /**
     * A missing or unparsable stored log gives an empty object instead of throwing.
     */
    private fun all(ctx: Context): JSONObject = try {
        JSONObject(prefs(ctx).getString("stepsLog", "{}")!!)
    } catch (e: Exception) { JSONObject() }

    /** Memorizza i 7 giorni letti (date = first..first+6, null = sconosciuto → ignorato). */
    fun save(ctx: Context, first: LocalDate, week: List<Int?>) {
        val o = all(ctx)
        week.forEachIndexed { i, v -> if (v != null) o.put(first.plusDays(i.toLong()).toString(), v) }
        // tieni ~400 giorni, butta i più vecchi
        val cutoff = LocalDate.now().minusDays(400).toString()
        // ISO yyyy-MM-dd strings sort like dates, so a string comparison finds entries older than
        // 400 days. Keys are copied to a list first so removing them doesn't disturb iteration.
        o.keys().asSequence().filter { it < cutoff }.toList().forEach { o.remove(it) }
        prefs(ctx).edit().putString("stepsLog", o.toString()).apply()
    }

    /** Gli ultimi `days` giorni: (data, passi) dal più vecchio. null = giorno senza dato. */
    fun last(ctx: Context, days: Int = 30): List<Pair<LocalDate, Int?>> {
        val o = all(ctx); val today = LocalDate.now()
        // Counts back from days-1 to 0, oldest first; days=30 gives today-29 through today, and
        // days<=0 gives an empty list.
        return (days - 1 downTo 0).map { back ->
            val d = today.minusDays(back.toLong())
            // A stored 0 stays 0; only an absent date becomes null.
            d to (if (o.has(d.toString())) o.optInt(d.toString()) else null)
        }
    }

    /** Azzera lo storico passi. */
    fun clear(ctx: Context) = prefs(ctx).edit().remove("stepsLog").apply()
}
