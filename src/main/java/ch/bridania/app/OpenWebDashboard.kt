package ch.bridania.app

import android.content.Context

// Opens the web dashboard for the given target with the current theme and app language.
internal suspend fun openWebDashboard(pid: String, target: String, ctx: Context) {
    try {
        val base = Repo.webDashUrl(pid)
        // Theme flag and lang are joined with '&', so base plus target must already carry a query
        // string.
        val dashUrl = "$base$target${if (C.light) "&light" else "&dark"}&lang=${appLocale().language}"
        openInBrowser(ctx, dashUrl)
    } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
