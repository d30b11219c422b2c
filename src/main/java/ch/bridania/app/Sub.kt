/*
 * Holds one subscription snapshot as immutable values with defaults, so a bare Sub() is not
 * required, is active, and is therefore never blocked.
 */
package ch.bridania.app

data class Sub(
    val required: Boolean = false,
    val active: Boolean = true,
    val until: Long? = null,
    val state: String = "",
    val scan: String = "on",
    val trialUntil: Long? = null,
    val trialStarted: Boolean = false,
    val scansLeft: Int? = null,
    val scansUsed: Int? = null,
    val deleteAt: Long? = null,
) {
    // A subscription is required but not active.
    val blocked: Boolean
        get() = required && !active
}
