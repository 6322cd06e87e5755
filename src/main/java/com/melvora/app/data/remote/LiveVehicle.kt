package com.melvora.app.data.remote

/** One vehicle position from the live feed; any field the feed leaves out is null. */
data class LiveVehicle(
    val tripId: String?,
    /** Epoch seconds of the position fix. */
    val timestampSec: Long?,
    val lat: Double?,
    val lon: Double?,
)
