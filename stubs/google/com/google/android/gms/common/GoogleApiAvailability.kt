// Stands in for play-services-base's GoogleApiAvailability: Play services count as present, served by these stand-ins.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(ctx: Context, minApkVersion: Int) = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()
        @JvmStatic fun getInstance() = instance
    }
}
