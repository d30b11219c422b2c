/*
 * Immutable value holder of counts, nullable integers and four nullable Reading references, with
 * data-class equality and copy.
 */
package ch.bridania.app

data class Stats(
    val n: Int, val days: Int,
    val sis: Int?, val dia: Int?, val mS: Int?, val mD: Int?, val mN: Int,
    val eS: Int?, val eD: Int?, val eN: Int,
    val maxS: Reading?, val maxD: Reading?,
    val minS: Reading?, val minD: Reading?
)
