/*
 * Pairs the source registry keyed by id with the filtered items.
 */
package ch.bridania.app

data class NewsFeed(val sources: Map<String, NewsSource>, val items: List<NewsItem>)
