package ch.bridania.app

import android.content.Context

/**
 * La langue dans laquelle on lit les chiffres dictés. Par défaut, celle de
 * l'application, si elle fait partie de [ALL].
 */
internal object SpokenLang {

    /** Les langues proposées. */
    val ALL = listOf("it", "de", "fr", "en")

    fun get(ctx: Context): String {
        val stored = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
            .getString("spokenLang", null)
        if (stored != null && stored in ALL) return stored

        // Sans choix enregistré : la langue de l'écran, si elle est proposée.
        return appLocale().language.takeIf { it in ALL } ?: "en"
    }

    fun set(ctx: Context, l: String) {
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).edit().putString("spokenLang", l).apply()
    }

    /** Le tag de langue pour la reconnaissance vocale. */
    fun tag(l: String): String = when (l) {
        "it" -> "it-IT"
        "de" -> "de-DE"
        "fr" -> "fr-FR"
        else -> "en-GB"
    }

}
