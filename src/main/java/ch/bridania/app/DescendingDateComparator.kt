/*
 * Orders dates newest first by comparing the arguments swapped, so later dates sort earlier.
 */
package ch.bridania.app

import java.time.LocalDate
import java.util.Comparator

object DescendingDateComparator : Comparator<LocalDate> {
    override fun compare(a: LocalDate, b: LocalDate) = compareValues(b, a)
}
