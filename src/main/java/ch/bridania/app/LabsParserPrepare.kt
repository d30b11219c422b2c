/*
 * Exposes prepare as a plain (String) -> String function object.
 */
package ch.bridania.app

internal object LabsParserPrepare: (String) -> String {
    override fun invoke(text: String): String {
        return prepare(text)
    }
}
