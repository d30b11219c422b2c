/*
 * Pairs a name and two color ints with a function that turns each Reading into an Int.
 */
package ch.bridania.app

internal class Line(
    val name: String,
    val color: Int,
    val textColor: Int,
    val value: (Reading) -> Int
)
