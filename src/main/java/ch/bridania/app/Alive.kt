/*
 * Schedules AliveWorker as one periodic job named "alive" that runs about once a day, only while a
 * network connection is available.
 */
package ch.bridania.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Daily "alive" heartbeat to the server, run only with a network connection.
 */
object Alive {
    fun schedule(ctx: Context) {
        val request = PeriodicWorkRequestBuilder<AliveWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already enqueued "alive" job and its timing in place, so calling schedule
        // again neither restarts nor duplicates it.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "alive", ExistingPeriodicWorkPolicy.KEEP, request
        )
    }
}
