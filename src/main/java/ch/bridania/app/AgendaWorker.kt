package ch.bridania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.time.LocalDate

// Promemoria dell’agenda per il giorno indicato in "day": mostra la notifica se
// c’è una persona, marca il giorno come notificato e ripianifica i promemoria.
class AgendaWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // A missing or unparsable "day" still returns success, so the work is not retried.
        val day = inputData.getString("day")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return ListenableWorker.Result.success()
        val prefs = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
        if (prefs.getString("personId", null) != null) {
            AgendaReminder.show(applicationContext, day)
        }
        // The day is marked as notified even when no person exists and nothing was shown.
        prefs.edit().putString("agendaNotified", day.toString()).apply()
        AgendaReminder.plan(applicationContext)
        ApptSoon.plan(applicationContext)
        return ListenableWorker.Result.success()
    }
}
