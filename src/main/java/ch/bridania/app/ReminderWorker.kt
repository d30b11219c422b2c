package ch.bridania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Posts the reminder named by the "which" input. The "deletion", "renewal" and
 * "ai_trial" reminders are only shown while signed in, and the handled "until"
 * value is stored afterwards. Any other kind clears the reminders.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Every path returns success, so WorkManager never retries this work.
     */
    override suspend fun doWork(): Result {
        val kind = inputData.getString("which")
        // A missing "which" ends here without clearing reminders; only other unknown kinds reach
        // the clear below.
        if (kind == null) return Result.success()
        if (kind == "deletion") {
            val prefs = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
            val signedIn = prefs.getString("personId", null) != null
            val due = inputData.getLong("until", 0L)
            if (signedIn) Reminders.show(applicationContext, kind)
            // Stored even when signed out, so the deadline counts as handled either way; a missing
            // "until" stores 0.
            prefs.edit().putLong("deletionNotified", due).apply()
            return Result.success()
        }
        if (kind == "renewal") {
            val prefs = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
            val until = inputData.getLong("until", 0L)
            if (prefs.getString("personId", null) != null) {
                // Only the renewal reminder is given its deadline.
                Reminders.show(applicationContext, kind, until)
            }
            // Remember which deadline has been handled.
            prefs.edit().putLong("renewalNotified", until).apply()
            return Result.success()
        }
        if (kind == "ai_trial") {
            val prefs = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
            if (prefs.getString("personId", null) != null) {
                Reminders.show(applicationContext, kind)
            }
            // Remember which deadline has been handled.
            prefs.edit().putLong("aiTrialNotified", inputData.getLong("until", 0L)).apply()
            return Result.success()
        }
        Reminders.clear(applicationContext)
        return Result.success()
    }
}
