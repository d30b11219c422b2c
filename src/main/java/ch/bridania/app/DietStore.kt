package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import java.time.DayOfWeek
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DietStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    fun load(ctx: Context): Diet? = try {
        prefs(ctx).getString("diet", null)?.let { parse(JSONObject(it)) }?.let { diet ->
            if (diet.reader < 2) {
                // Old reads are not shown, and they are deleted straight away!
                clear(ctx)
                null
            } else diet
        }
    } catch (_: Exception) {
        // Unreadable JSON yields null but, unlike an old read, stays stored.
        null
    }

    fun parse(o: JSONObject): Diet? {
        val days = o.optJSONArray("days") ?: return null
        val parsed = (0 until days.length()).mapNotNull { i ->
            val d = days.optJSONObject(i) ?: return@mapNotNull null
            val day = DAY_KEYS[d.optString("day")] ?: return@mapNotNull null
            val meals = d.optJSONArray("meals") ?: JSONArray()
            day to (0 until meals.length()).mapNotNull { j ->
                val m = meals.optJSONObject(j) ?: return@mapNotNull null
                val foods = m.optJSONArray("foods") ?: JSONArray()
                DietMeal(
                    time = m.optString("when"),
                    name = if (m.isNull("name")) null else m.optString("name").ifBlank { null },
                    foods = (0 until foods.length()).map { k -> foods.optString(k) }.filter { it.isNotBlank() }
                )
            }
        }.map { (day, meals) -> DietDay(day, meals) }
        // Old records do not have a stamp written into them. Whether names were ever on them
        // shows whether they are from the old read or the new one.
        val hasNames = parsed.any { it.meals.any { m -> m.name != null } }
        // Without a stored reader field, any meal with a name marks the record as reader 1, which
        // load then deletes.
        val reader = o.optInt("reader", if (hasNames) 1 else 2)
        // With no usable day, nothing is returned.
        if (parsed.isEmpty()) return null
        return Diet(o.optLong("savedAt", System.currentTimeMillis()), parsed, reader)
    }

    @Throws(JSONException::class)
    fun save(ctx: Context, answer: JSONObject) {
        prefs(ctx).edit()
            .putString("diet", JSONObject(answer.toString())
                .put("savedAt", System.currentTimeMillis())
                .put("reader", 2)
                .toString())
            .apply()
    }

    fun clear(ctx: Context) { prefs(ctx).edit().remove("diet").apply() }
}

/** A saved diet plan: when it was saved, its days, and which reader made it. */
data class Diet(val savedAt: Long, val days: List<DietDay>, val reader: Int)

data class DietDay(val day: DayOfWeek, val meals: List<DietMeal>)

/** Day keys of the diet answer ("mon" … "sun"), Monday first. */
val DAY_KEYS: Map<String, DayOfWeek> = DayOfWeek.values().associateBy { it.name.take(3).lowercase() }
