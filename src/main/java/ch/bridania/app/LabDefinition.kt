/*
 * Describes a lab test by its code, display name and alternative names.
 */
package ch.bridania.app

data class LabDefinition(val code: String, val name: String, val aliases: List<String>)
