/*
 * Runs when the delay of the unique "unused" job expires and posts the reminder only if a personId
 * is stored in the preferences.
 */
package ch.bridania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Scatta dopo ~80 giorni: se si è ancora loggati, mostra il promemoria. */
class UnusedWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val logged = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
            .getString("personId", null) != null
        if (logged) Unused.show(applicationContext)
        // Success is returned either way, so no retry; rescheduling happens through Unused.plan.
        return Result.success()
    }
}
