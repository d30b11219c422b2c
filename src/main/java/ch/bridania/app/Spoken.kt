package ch.bridania.app

/**
 * Le résultat d'une dictée : les deux valeurs entendues, ou le problème
 * rencontré, et les mots inhabituels.
 */
internal class Spoken(
    val values: Pair<Int, Int>?,
    val problem: String?,
    val unusual: List<String> = emptyList(),
)
