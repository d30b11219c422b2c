package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Agenda locale (sul telefono). Solo voci future, ordinate.
object AgendaStore {
    /**
     * Ordered by day, then time. A missing time never makes the comparison fail.
     */
    private val order = compareBy<Appt>({ it.day }, { it.time ?: "" })

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)

    // Carica, rimuove le voci passate, ordina e, se cambiato, riscrive.
    fun load(ctx: Context): List<Appt> {
        // Unreadable stored data counts as an empty agenda. Nothing is rewritten then, so the
        // stored value stays as it was.
        val all = try { JSONArray(prefs(ctx).getString("agenda", "[]")) } catch (e: Exception) { JSONArray() }
        val list = ArrayList<Appt>()
        for (i in 0 until all.length()) all.optJSONObject(i)?.let { Appt.from(it)?.let { a -> list.add(a) } }
        val today = Z.today()
        val normalized = list.filter { !it.day.isBefore(today) }.sortedWith(order)
        // Only dropping past days triggers a rewrite. Stored lists are already sorted by write
        // callers.
        if (normalized.size != list.size) write(ctx, normalized)
        return normalized
    }

    private fun write(ctx: Context, list: List<Appt>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        prefs(ctx).edit().putString("agenda", a.toString()).apply()
    }

    // Salva ordinato e riprogramma i promemoria locali dopo ogni modifica.
    fun save(ctx: Context, list: List<Appt>) {
        write(ctx, list.sortedWith(order))
        AgendaReminder.plan(ctx)
        ApptSoon.plan(ctx)
    }

    // Consenso al salvataggio sul server: default OFF (solo locale).
    fun webOn(ctx: Context): Boolean = prefs(ctx).getBoolean("agendaWeb", false)
    fun setWebOn(ctx: Context, on: Boolean) {
        // Turning consent on or off also clears the dirty flag.
        prefs(ctx).edit().putBoolean("agendaWeb", on).putBoolean("agendaDirty", false).apply()
    }

    // C’è una modifica locale non ancora allineata con il server?
    fun dirty(ctx: Context): Boolean = prefs(ctx).getBoolean("agendaDirty", false)
    fun setDirty(ctx: Context, d: Boolean) = prefs(ctx).edit().putBoolean("agendaDirty", d).apply()
}
