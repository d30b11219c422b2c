package ch.bridania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PhoneSettings {
    /** Open the app's system settings page. */
    fun app(ctx: Context) {
        // If no activity can open this page, startActivity throws; the failure is reported and
        // nothing opens.
        try {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null)))
        } catch (e: Exception) { ErrorReport.report("Settings/app", e) }
    }

    /** Open the app's notification settings directly. Falls back to app info. */
    fun notifications(ctx: Context) {
        try {
            // If no activity handles the notification page, the app info page is opened instead.
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
        } catch (e: Exception) { app(ctx) }
    }
}
