/*
 * Holds one lab result's value, unit and reference as plain strings.
 */
package ch.bridania.app

data class LabCell(val value: String, val unit: String, val reference: String)
