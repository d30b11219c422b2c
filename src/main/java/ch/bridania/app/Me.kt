/*
 * Value holding account flags and settings; only isAdmin and billingMode have no default and must
 * be given.
 */
package ch.bridania.app

data class Me(
    val isAdmin: Boolean,
    val billingMode: String,
    val hasGoogle: Boolean = false,
    val email: String? = null,
    val googleOn: Boolean = false,
    val disclaimerOk: Boolean = true,
    val appMinVersion: Int = 0,
    val sub: Sub = Sub(),
    val subscriptionOn: Boolean = false,
    val ownerClaim: Boolean = false,
)
