// Stands in for play-services-fitness's LocalDataReadRequest: an aggregate read over a time range in buckets.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.LocalDataType
import java.util.concurrent.TimeUnit

/** Times in ms; steps are the only type recorded. */
class LocalDataReadRequest private constructor(val start: Long, val end: Long, val bucket: Long) {
    class Builder {
        private var start = 0L
        private var end = 0L
        private var bucket = 0L
        fun aggregate(type: LocalDataType) = this
        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucket = unit.toMillis(duration.toLong()) }
        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply { this.start = unit.toMillis(start); this.end = unit.toMillis(end) }
        fun build() = LocalDataReadRequest(start, end, bucket)
    }
}
