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
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

object ApptSoon {
    private const val CHANNEL = "agenda"
    private const val ID = 2011

    /**
     * The copy is needed because the set returned by getStringSet must not be modified.
     */
    private fun done(ctx: Context) = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).getStringSet("apptAlerted", emptySet())!!.toMutableSet()

    /** Planifie la PROCHAINE alerte agenda comme UN travail unique, au jalon exact (au plus tôt dans
     *  30 s). N'y a-t-il rien à venir : tout annule. */
    fun plan(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        val now = LocalDateTime.now(Z.zone)
        val next = nextApptAlert(AgendaStore.load(ctx), now, done(ctx))
        if (next == null) { wm.cancelUniqueWork("appt-soon"); return }
        // A milestone already due or less than 30 s away still waits 30 s.
        val delay = Duration.between(now, next.at).toMillis().coerceAtLeast(30_000)
        val req = OneTimeWorkRequestBuilder<ApptSoonWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("key" to next.key))
            .build()
        // REPLACE under one unique name means only one alert is ever pending.
        wm.enqueueUniqueWork("appt-soon", ExistingWorkPolicy.REPLACE, req)
    }

    /** Affiche l'alerte si elle est encore la prochaine due (une minute de marge) et qu'une personne
     *  est enregistrée, puis mémorise la clé (200 au plus) et replanifie. */
    fun fire(ctx: Context, key: String) {
        val prefs = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
        // The one-minute lead lets a worker that wakes slightly early still match its key.
        val now = LocalDateTime.now(Z.zone).plusMinutes(1)
        val next = nextApptAlert(AgendaStore.load(ctx), now, done(ctx))
        if (next != null && next.key == key && prefs.getString("personId", null) != null) show(ctx, next)
        // The key is stored even when nothing was shown, so it is never retried. Only 200 keys are
        // kept.
        prefs.edit().putStringSet("apptAlerted", (done(ctx) + key).toList().takeLast(200).toSet()).apply()
        // Planning runs after the key is stored, so the next milestone is not the one just
        // handled.
        plan(ctx)
    }

    private fun show(ctx: Context, al: ApptAlert) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        if (Txt.res == null) Txt.init(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, t(R.string.agenda_channel),
            NotificationManager.IMPORTANCE_HIGH).apply { setShowBadge(true) })
        val open = PendingIntent.getActivity(ctx, 4, Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Any value other than 2 uses the one-hour text.
        val title = t(if (al.hours == 2) R.string.appt_in_two else R.string.appt_in_one)
        // For example, "14:30 · Dr A — Dr A, Clinic".
        val what = listOfNotNull(al.appt.time, al.appt.title).joinToString(" · ") +
            if (al.appt.title != al.appt.what) " — ${al.appt.what}" else ""
        val n = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title).setContentText(what)
            .setStyle(NotificationCompat.BigTextStyle().bigText(what))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open).setAutoCancel(true).setNumber(1).build()
        // With a fixed ID, a newer alert replaces the previous one.
        try { NotificationManagerCompat.from(ctx).notify(ID, n) } catch (_: SecurityException) { }
    }
}

/** When an appointment begins, from its day and its "HH:mm" time; null without a time. */
fun apptAt(a: Appt): LocalDateTime? = Regex("(\\d{1,2})[:.h](\\d{2})").find(a.time ?: "")?.let {
    runCatching { a.day.atTime(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }.getOrNull()
}

/** The earliest 2 h or 1 h alert not in [done] of an appointment not yet begun at [now]. A 2 h alert
 *  is dropped once its 1 h mark has come. */
fun nextApptAlert(appts: List<Appt>, now: LocalDateTime, done: Set<String>): ApptAlert? =
    appts.flatMap { a ->
        val at = apptAt(a)?.takeIf { it.isAfter(now) } ?: return@flatMap emptyList()
        listOf(2, 1).map { ApptAlert(a, it, at.minusHours(it.toLong())) }
            .filter { it.key !in done && !(it.hours == 2 && !at.minusHours(1).isAfter(now)) }
    }.minByOrNull { it.at }
