package ch.bridania.app

/**
 * Display name per [LabValue.code], read once from the bundled
 * `lab-labels.json` asset (one object per language). Falls back to the English
 * entry, then to the catalog definition's name, then to the code itself.
 */
object LabLabels {
    /**
     * Published across threads; two first calls may both parse the asset, and the last write wins.
     */
    @Volatile
    private var all: org.json.JSONObject? = null

    fun name(ctx: android.content.Context, v: LabValue): String {
        // Values without a code keep their own label and never touch the asset.
        if (v.code.isEmpty()) return v.label
        val map = all ?: try {
            val json = org.json.JSONObject(
                ctx.assets.open("lab-labels.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            )
            all = json
            json
        } catch (e: Exception) {
            // Not cached, so a later call reads the asset again.
            ErrorReport.report("Labs/labels", e); org.json.JSONObject()
        }
        // optString yields "" for a missing key, so empty strings fall through to the next source.
        return map.optJSONObject(appLocale().language)?.optString(v.code)?.takeIf { it.isNotEmpty() }
            ?: map.optJSONObject("en")?.optString(v.code)?.takeIf { it.isNotEmpty() }
            ?: labDefinitions.firstOrNull { it.code == v.code }?.name
            ?: v.code
    }
}
