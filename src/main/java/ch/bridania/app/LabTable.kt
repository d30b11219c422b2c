/*
 * Pairs a list of Long days with rows whose cells are keyed by Long.
 */
package ch.bridania.app

data class LabTable(val days: List<Long>, val rows: List<LabRow>)
