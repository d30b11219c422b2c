/*
 * Posts an empty body to /v1/alive for the stored person id, after initialising Txt if it is not
 * yet loaded and then Server. Failures are turned into WorkManager retry or success.
 */
package ch.bridania.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

class AliveWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // No person registered: nothing to signal.
        val pid = applicationContext.getSharedPreferences("battito", Context.MODE_PRIVATE)
            .getString("personId", null) ?: return Result.success()
        if (Txt.res == null) Txt.init(applicationContext)
        Server.init(applicationContext)
        return try {
            Api.call("POST", "/v1/alive", JSONObject(), pid)
            Result.success()
        } catch (e: ApiException) {
            // Only "network" and "server" codes retry; any other API error ends the run as
            // success, so the job is not retried for it.
            if (e.code == "network" || e.code == "server") Result.retry() else Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
