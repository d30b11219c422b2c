/*
 * Fetches the news endpoint for the given pid, builds a source registry keyed by id, and keeps
 * only items whose URL passes NewsLogic.ownLink against their own source's hosts. Missing
 * "sources" or "items" arrays give empty results, while a missing required string field makes
 * getString throw.
 */
package ch.bridania.app

import org.json.JSONArray

/** Laden + Quellen-Aufloesung. */
object News {
  /** Registry (id -> NewsSource) und die Items, deren Link zu den Hosts ihrer Quelle gehoert. */
  suspend fun load(pid: String): NewsFeed {
    val j = Api.call("GET", "/v1/news", null, pid)
    val srcArr = j.optJSONArray("sources") ?: JSONArray()
    val regList = (0 until srcArr.length()).map {
      srcArr.getJSONObject(it)
    }.map { s ->
      val hArr = s.optJSONArray("hosts") ?: JSONArray()
      s.getString("id") to NewsSource(
        id = s.getString("id"), name = s.optString("name"), color = s.optString("color"),
        hosts = (0 until hArr.length()).map { hArr.getString(it) },
        frame = s.optBoolean("frame", true))
    }
    // With duplicate source ids, toMap keeps the last entry.
    val reg = regList.toMap()
    val itArr = j.optJSONArray("items") ?: JSONArray()
    val items = (0 until itArr.length()).map { itArr.getJSONObject(it) }
      .map { o ->
        NewsItem(id = o.getString("id"), source = o.getString("source"),
          topic = o.getString("topic"), title = o.getString("title"),
          url = o.getString("url"), day = o.getString("day"))
      }
      .filter { reg[it.source]?.let { s -> NewsLogic.ownLink(it.url, s.hosts) } == true }
    return NewsFeed(reg, items)
  }
}
