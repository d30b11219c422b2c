/*
 * Carries an API error code, its errorText message, and the failover flag.
 */
package ch.bridania.app

class ApiException(val code: String, val foreign: Boolean = false) : Exception(errorText(code))
