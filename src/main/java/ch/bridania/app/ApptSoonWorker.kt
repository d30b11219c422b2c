/*
 * Runs the delayed agenda job by passing its alert key to ApptSoon.fire, which notifies, records
 * the key and replans.
 */
package ch.bridania.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ApptSoonWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Without a key, fire and its replanning are skipped, yet the job still reports success.
        inputData.getString("key")?.let { ApptSoon.fire(applicationContext, it) }
        return Result.success()
    }
}
