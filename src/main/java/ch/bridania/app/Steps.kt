/*
 * Reads per-day step counts for the last seven days from the Play Services local recording client
 * and passes them to StepsLog to store. week itself checks neither supported nor permitted. asked
 * and markAsked keep a one-time flag in the shared "battito" preferences. week suspends twice
 * through awaitResult, which turns a Play Services Task into a coroutine result: once to subscribe
 * and once to read. The first call to week also stores a start date, and days before it come back
 * as null instead of zero.
 */
package ch.bridania.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.google.android.gms.tasks.Task

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

// Passi giornalieri, letti da Google Fit (LocalRecordingClient).
object Steps {

    /** Supportato da Android 10 in su, con Google Play Services abbastanza recenti. */
    fun supported(ctx: Context): Boolean {
        // Below API level 29 the answer is false without calling Play Services.
        if (Build.VERSION.SDK_INT < 29) return false
        // Any exception from the availability check counts as unsupported instead of propagating.
        return try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(ctx, 241500000) ==
                ConnectionResult.SUCCESS
        } catch (e: Exception) { false }
    }

    /** Permesso "attività fisica" (Android 10+). */
    fun permitted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 29 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * StepsLog uses the same preferences file; the keys stepsAsked and stepsSince live here.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    /** Se il permesso per i passi è già stato chiesto. */
    fun asked(ctx: Context) = prefs(ctx).getBoolean("stepsAsked", false)
    /**
     * apply writes asynchronously, so the flag changes in memory at once but may not be on disk
     * yet.
     */
    fun markAsked(ctx: Context) = prefs(ctx).edit().putBoolean("stepsAsked", true).apply()

    /**
     * Resumes with the Task's value, or throws its exception in the suspended caller; no
     * cancellation handler is registered, so cancelling the coroutine leaves the Task running.
     */
    private suspend fun <T> Task<T>.awaitResult(): T =
        suspendCancellableCoroutine { cont ->
            addOnSuccessListener { cont.resume(it) }
            addOnFailureListener { cont.resumeWithException(it) }
        }

    /**
     * Passi degli ultimi 7 giorni, dal più vecchio (6 giorni fa) al più recente (oggi).
     * null = il tracciato parte dopo quel giorno (dati non disponibili, mai 0 "finto").
     * Ogni lettura si iscrive anche alla registrazione dei passi.
     */
    suspend fun week(ctx: Context): List<Int?> {
        val client = FitnessLocal.getLocalRecordingClient(ctx)
        // Subscribes again on every read; a failure throws here before any data is read.
        client.subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA).awaitResult()

        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val p = prefs(ctx)
        // The first call that gets past the subscription fixes stepsSince to today.
        if (!p.contains("stepsSince"))
            p.edit().putString("stepsSince", today.toString()).apply()
        // The default applies only if the key is missing; parse throws on a malformed stored date.
        val since = LocalDate.parse(p.getString("stepsSince", today.toString()))

        // index 0 is six days before today and index 6 is today.
        val first = today.minusDays(6)
        // The range runs from local midnight of first up to now, split into one-day buckets.
        val start = first.atStartOfDay(zone).toEpochSecond()
        val request = LocalDataReadRequest.Builder()
            .aggregate(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(start, ZonedDateTime.now(zone).toEpochSecond(), TimeUnit.SECONDS)
            .build()

        // Steps are summed by each data point's local calendar day, not by bucket order.
        val perDay = IntArray(7)
        val resp = client.readData(request).awaitResult()
        resp.buckets.flatMap { it.dataSets }.forEach { ds ->
            ds.dataPoints.forEach { dp ->
                val day = Instant.ofEpochMilli(
                    dp.getStartTime(TimeUnit.MILLISECONDS)
                ).atZone(zone).toLocalDate()
                // A point starting on first gives 0 and one from today gives 6; any other value,
                // such as -1, is dropped.
                val idx = ChronoUnit.DAYS.between(first, day).toInt()
                if (idx in 0..6)
                    perDay[idx] += dp.getValue(LocalField.FIELD_STEPS).asInt()
            }
        }
        val result = (0..6).map { i ->
            val date = first.plusDays(i.toLong())
            // If stepsSince is today, indexes 0–5 become null and only index 6 keeps its count, so
            // days before recording are never reported as 0.
            if (date.isBefore(since)) null else perDay[i]
        }
        // Saves before returning; StepsLog skips the null entries.
        StepsLog.save(ctx, first, result)   // storico passi
        return result
    }

}
