package ch.bridania.app

import android.app.NotificationManager
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

/** The morning reminder of a day's appointments. */
object AgendaReminder {
    private const val HOUR = 7

    /** Plans one AgendaWorker at [HOUR] of the next day that holds appointments and was not yet
     *  notified; with none, cancels it. */
    fun plan(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        val done = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).getString("agendaNotified", "") ?: ""
        val now = LocalDateTime.now(Z.zone)
        // ISO dates compare as text.
        val day = AgendaStore.load(ctx).map { it.day }
            .filter { it.toString() > done && it.atTime(HOUR, 0).isAfter(now) }.minOrNull()
        if (day == null) { wm.cancelUniqueWork("agenda-day"); return }
        val req = OneTimeWorkRequestBuilder<AgendaWorker>()
            .setInitialDelay(Duration.between(now, day.atTime(HOUR, 0)).toMillis(), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("day" to day.toString())).build()
        wm.enqueueUniqueWork("agenda-day", ExistingWorkPolicy.REPLACE, req)
    }

    /** Posts the appointments of [day], one per line with its time. */
    fun show(ctx: Context, day: LocalDate) {
        val list = AgendaStore.load(ctx).filter { it.day == day }
        if (list.isEmpty()) return
        if (Txt.res == null) Txt.init(ctx)
        val title = if (list.size == 1) t(R.string.agenda_notify_one) else t(R.string.agenda_notify_many, list.size)
        val text = list.joinToString("\n") { listOfNotNull(it.time, it.title).joinToString(" · ") }
        postNotice(ctx, "agenda", t(R.string.agenda_channel), 2010, title, text, NotificationManager.IMPORTANCE_HIGH)
    }
}
