package ch.bridania.app

import java.net.HttpURLConnection
import java.net.URL

// HEAD request: may this item's page be embedded, judged by its
// X-Frame-Options / Content-Security-Policy headers?
// Fail open on any error (offline, timeout): never block on a network hiccup.
internal suspend fun checkFramingAllowed(item: NewsItem): Boolean = try {
    val conn = URL(item.url).openConnection() as HttpURLConnection
    conn.requestMethod = "HEAD"
    // Each limit is 8 s, one for connecting and one for reading, before the catch fails open.
    conn.connectTimeout = 8000; conn.readTimeout = 8000
    // Redirects are followed, so the headers judged are those of the final page.
    conn.instanceFollowRedirects = true
    try {
        conn.responseCode  // opens the connection and reads headers
        NewsLogic.framingAllowed(conn.getHeaderField("X-Frame-Options"),
                                 conn.getHeaderField("Content-Security-Policy"))
    } finally {
        // The connection is released even if reading the headers throws.
        conn.disconnect()
    }
} catch (e: Exception) { true }
