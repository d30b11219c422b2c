// Stands in for play-services-fitness's local data types (LocalDataType, LocalField, buckets, data sets, points, values).
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class LocalDataType private constructor() {
    companion object {
        @JvmField val TYPE_STEP_COUNT_DELTA = LocalDataType()
    }
}

class LocalField private constructor() {
    companion object {
        @JvmField val FIELD_STEPS = LocalField()
    }
}

class LocalBucket internal constructor(val dataSets: List<LocalDataSet>)

class LocalDataSet internal constructor(val dataPoints: List<LocalDataPoint>)

/** An aggregated step count starting at [startMs] (steps is the only field recorded). */
class LocalDataPoint internal constructor(private val startMs: Long, private val steps: Int) {
    fun getStartTime(unit: TimeUnit) = unit.convert(startMs, TimeUnit.MILLISECONDS)
    fun getValue(field: LocalField) = LocalValue(steps)
}

class LocalValue internal constructor(private val value: Int) {
    fun asInt() = value
}
