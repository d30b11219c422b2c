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
import java.util.concurrent.TimeUnit

/** Reminders of the account's deadlines: deletion, plan renewal and the end of the AI trial. */
object Reminders {
    private const val DAY = 86_400_000L
    // which, kept deadline, handled deadline, days ahead, notification id
    private class Kind(val which: String, val key: String, val done: String, val days: Long, val id: Int)
    private val KINDS = listOf(
        Kind("deletion", "subDeleteAt", "deletionNotified", 7, 2031),
        Kind("renewal", "subUntil", "renewalNotified", 7, 2032),
        Kind("ai_trial", "subTrialUntil", "aiTrialNotified", 1, 2033),
    )

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)

    /** Plans one reminder per deadline still ahead and not yet handled, from [me] when given (and
     *  kept for later starts), else from the deadlines kept last time. */
    fun schedule(ctx: Context, me: Me? = null) {
        val p = prefs(ctx)
        if (me != null) p.edit().putLong("subDeleteAt", me.sub.deleteAt ?: 0L).putLong("subUntil", me.sub.until ?: 0L)
            .putLong("subTrialUntil", me.sub.trialUntil ?: 0L).apply()
        val wm = WorkManager.getInstance(ctx)
        val now = System.currentTimeMillis()
        for (k in KINDS) {
            val until = p.getLong(k.key, 0L)
            if (until <= now || p.getLong(k.done, 0L) == until) { wm.cancelUniqueWork("reminder-${k.which}"); continue }
            // A deadline nearer than its days ahead is reminded of at once.
            val req = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay((until - k.days * DAY - now).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("which" to k.which, "until" to until)).build()
            wm.enqueueUniqueWork("reminder-${k.which}", ExistingWorkPolicy.REPLACE, req)
        }
    }

    /** Posts the reminder [which]; the renewal one names its date [until]. */
    fun show(ctx: Context, which: String, until: Long = 0L) {
        if (Txt.res == null) Txt.init(ctx)
        val id = KINDS.firstOrNull { it.which == which }?.id ?: return
        val (title, body) = when (which) {
            "deletion" -> t(R.string.deletion_title) to t(R.string.deletion_body)
            "renewal" -> t(R.string.renewal_title) to t(R.string.renewal_body, planDate(until, true))
            else -> t(R.string.ai_trial_title) to t(R.string.ai_trial_body)
        }
        postNotice(ctx, "reminder", t(R.string.reminder_channel), id, title, body)
    }

    fun clear(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        KINDS.forEach { wm.cancelUniqueWork("reminder-${it.which}"); NotificationManagerCompat.from(ctx).cancel(it.id) }
    }

    /** Removes the "credit" channel, and so its notifications, that older versions posted. */
    fun stopCreditNotifications(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel("credit")
    }
}

/** Posts a notification that opens the app, when notifications are allowed. */
internal fun postNotice(ctx: Context, channel: String, channelName: String, id: Int, title: String, text: String,
                        importance: Int = NotificationManager.IMPORTANCE_DEFAULT) {
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED) return
    ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(channel, channelName, importance))
    val open = PendingIntent.getActivity(ctx, 4, Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val n = NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(title).setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(open).setAutoCancel(true).build()
    try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) { }
}
