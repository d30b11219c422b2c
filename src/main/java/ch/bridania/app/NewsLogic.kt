/*
 * Decides whether a link belongs to a source's hosts and whether response headers permit embedding
 * a page in a frame.
 */
package ch.bridania.app

/** Eigene-Link-Pruefung + Framing-Pruefung (X-Frame-Options / CSP). */
object NewsLogic {
  fun ownLink(url: String, hosts: List<String>): Boolean {
    val m = Regex("^https://([^/?#:@]+)(?::\\d+)?(?:[/?#].*)?$", RegexOption.IGNORE_CASE)
      .find(url.trim()) ?: return false
    val host = m.groupValues[1].lowercase()
    return hosts.any { host == it || host.endsWith(".$it") }
  }

  /** false, wenn X-Frame-Options oder CSP frame-ancestors das Einbetten verbietet. */
  fun framingAllowed(xFrameOptions: String?, csp: String?): Boolean {
    val xfo = (xFrameOptions?.trim() ?: "").lowercase()
    if (xfo.startsWith("deny") || xfo.startsWith("sameorigin") || xfo.startsWith("allow-from")) return false
    if (csp == null) return true
    val fa = csp.split(';').map { it.trim() }
      .firstOrNull { it.lowercase().startsWith("frame-ancestors") } ?: return true
    return fa.split(Regex("\\s+")).drop(1).contains("*")
  }
}
