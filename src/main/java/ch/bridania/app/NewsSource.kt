/*
 * Holds a news source's five fields as an immutable value, equal by all of them.
 */
package ch.bridania.app

data class NewsSource(
    val id: String,
    val name: String,
    val color: String,
    val hosts: List<String>,
    val frame: Boolean
)
