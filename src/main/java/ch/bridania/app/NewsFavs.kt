/*
 * Keeps saved headlines in the "battito" preferences under "newsFavs" as one JSON array. Each
 * entry flattens an item together with its source's name, color, hosts and frame flag, so it can
 * be shown without a loaded feed. Every add and remove reads the whole list through all, changes
 * it, and rewrites it through save.
 */
package ch.bridania.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Gespeicherte Schlagzeilen inkl. Quellen-Snapshot, lokal in den SharedPreferences. */
object NewsFavs {
  private fun prefs(ctx: Context) = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

  fun all(ctx: Context): List<Pair<NewsItem, NewsSource>> {
    // An unparseable stored value reads as an empty list, and the inner catch skips any single
    // malformed entry.
    val arr = try { JSONArray(prefs(ctx).getString("newsFavs", "[]")) } catch (_: Exception) { JSONArray() }
    return (0 until arr.length()).mapNotNull { i ->
      try {
        val o = arr.getJSONObject(i)
        val hArr = o.getJSONArray("hosts")
        NewsItem(o.getString("id"), o.getString("source"), o.getString("topic"),
            o.getString("title"), o.getString("url"), o.getString("day")) to
          NewsSource(o.getString("source"), o.getString("name"), o.getString("color"),
            (0 until hArr.length()).map { hArr.getString(it) }, o.optBoolean("frame", true))
      } catch (_: Exception) { null }
    }
  }

  fun ids(ctx: Context): Set<String> = all(ctx).map { it.first.id }.toSet()

  fun add(ctx: Context, list: List<Pair<NewsItem, NewsSource>>) {
    val cur = all(ctx)
    // Ids already stored keep their existing entry; new entries are placed before older ones, so
    // the newest come first.
    val fresh = list.filter { p -> cur.none { it.first.id == p.first.id } }
    save(ctx, fresh + cur)
  }

  fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.first.id != id })

  private fun save(ctx: Context, list: List<Pair<NewsItem, NewsSource>>) {
    val arr = JSONArray()
    list.forEach { (n, s) ->
      arr.put(JSONObject()
        .put("id", n.id).put("source", n.source).put("topic", n.topic)
        .put("title", n.title).put("url", n.url).put("day", n.day)
        .put("name", s.name).put("color", s.color).put("hosts", JSONArray(s.hosts))
        .put("frame", s.frame))
    }
    prefs(ctx).edit().putString("newsFavs", arr.toString()).apply()
  }
}
