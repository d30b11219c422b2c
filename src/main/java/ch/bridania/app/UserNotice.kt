/*
 * Holds the latest user notice as a pair, volatile for cross-thread reads.
 */
package ch.bridania.app

/** Ultimo avviso rivolto all'utente. */
object UserNotice {
    @Volatile var latest: Pair<String, String>? = null
}
