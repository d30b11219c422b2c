/*
 * Tracks when the app was last used and posts a reminder notification after 80 days without use.
 * used stamps usedAt in the preferences and calls plan. plan enqueues one unique WorkManager job
 * that fires 80 days after that stamp. REPLACE means every new use pushes the deadline forward.
 * When the job fires, UnusedWorker calls show, while due and seen compare against the same usedAt
 * stamp so the reminder counts once per idle stretch.
 */
package ch.bridania.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Nessun uso da 80 giorni: un promemoria con notifica. */
object Unused {
    /**
     * Threshold checked by due.
     */
    private const val REMIND_DAYS = 80L
    /**
     * The same "battito" file that UnusedWorker reads personId from.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)

    /** Alla chiamata riuscita: tiene vivo l'uso e pianifica il prossimo promemoria. */
    fun used(ctx: Context) {
        prefs(ctx).edit().putLong("usedAt", System.currentTimeMillis()).apply()
        plan(ctx)
    }

    /** Pianifica il promemoria a 80 giorni dall'ultimo uso (se manca, lo fissa a ora). */
    fun plan(ctx: Context) {
        val p = prefs(ctx)
        // A missing stamp is written as now, so a fresh install starts its 80 days immediately.
        val usedAt = p.getLong("usedAt", 0L).takeIf { it > 0 }
            ?: System.currentTimeMillis().also { p.edit().putLong("usedAt", it).apply() }
        // 80 days is 6,912,000,000 ms, so a last use 30 days ago gives a delay of about 50 days.
        val threshold = usedAt + REMIND_DAYS * 86_400_000L
        val delay = threshold - System.currentTimeMillis()
        val wm = WorkManager.getInstance(ctx)
        // Nothing is enqueued once the deadline has passed.
        if (delay <= 0) return  // già scattato e non ancora usato: resta finché non si usa
        wm.enqueueUniqueWork(
            "unused", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(UnusedWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build()
        )
    }

    /** Da mostrare? Sempre che non sia già stato mostrato per questa stessa lunga pausa. */
    fun due(ctx: Context): Boolean {
        val p = prefs(ctx)
        val usedAt = p.getLong("usedAt", 0L)
        if (usedAt <= 0L) return false
        // Nothing is due until 80 days have elapsed since usedAt.
        if (System.currentTimeMillis() - usedAt < REMIND_DAYS * 86_400_000L) return false
        // seen copies usedAt into unusedSeen, so after acknowledgement this stays false until used
        // writes a new usedAt and another 80 days pass.
        return p.getLong("unusedSeen", 0L) != usedAt
    }

    fun seen(ctx: Context) =
        prefs(ctx).edit().putLong("unusedSeen", prefs(ctx).getLong("usedAt", 0L)).apply()

    fun show(ctx: Context) {
        // On Android 13+ without POST_NOTIFICATIONS the reminder is skipped silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // show can run from the background worker, so Txt is set up here before t() is called.
        if (Txt.res == null) Txt.init(ctx)
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel("unused", t(R.string.unused_channel),
                NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            ctx, 4, Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = t(R.string.unused_last)
        val n = NotificationCompat.Builder(ctx, "unused")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(t(R.string.unused_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).build()
        // A fixed id makes a later reminder replace an earlier one, and a SecurityException simply
        // drops the notification.
        try { NotificationManagerCompat.from(ctx).notify(2020, n) } catch (_: SecurityException) {}
    }
}
