// Stands in for play-services-fitness's local recording API (FitnessLocal, LocalRecordingClient): steps from the host's stand-in sensor.
package com.google.android.gms.fitness

import android.content.Context
import ch.bridania.stubs.DirectTask
import com.google.android.gms.fitness.data.LocalBucket
import com.google.android.gms.fitness.data.LocalDataPoint
import com.google.android.gms.fitness.data.LocalDataSet
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.google.android.gms.tasks.Task

object FitnessLocal {
    /** The stand-in step sensor: (time in ms, steps) samples, set by the host. */
    @JvmStatic var samples: List<Pair<Long, Int>> = emptyList()

    @JvmStatic fun getLocalRecordingClient(ctx: Context) = LocalRecordingClient()
}

class LocalRecordingClient internal constructor() {
    fun subscribe(type: LocalDataType): Task<Void?> = DirectTask.now { null }

    /** One bucket per bucketByTime span from the range start; a bucket's samples add up to one point. */
    fun readData(request: LocalDataReadRequest): Task<LocalDataReadResponse> = DirectTask.now {
        val all = FitnessLocal.samples
        LocalDataReadResponse((request.start until request.end step request.bucket).map { s ->
            val part = all.filter { it.first >= s && it.first < minOf(s + request.bucket, request.end) }
            LocalBucket(listOf(LocalDataSet(if (part.isEmpty()) emptyList() else listOf(LocalDataPoint(s, part.sumOf { it.second })))))
        })
    }
}

class LocalDataReadResponse internal constructor(val buckets: List<LocalBucket>)
