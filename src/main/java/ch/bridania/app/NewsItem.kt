/*
 * One headline; source holds the id of a NewsSource entry.
 */
package ch.bridania.app

data class NewsItem(
  val id: String, val source: String, val topic: String,
  val title: String, val url: String, val day: String)
