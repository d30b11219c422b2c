/*
 * Orders readings newest first by comparing their takenAt values with the arguments swapped.
 */
package ch.bridania.app

import java.util.Comparator

object DescendingReadingComparator : Comparator<Reading> {
    override fun compare(a: Reading, b: Reading) =
        compareValues(b.takenAt, a.takenAt)
}
