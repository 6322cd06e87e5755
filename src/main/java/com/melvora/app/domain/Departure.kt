package com.melvora.app.domain

/**
 * A single upcoming trip from a stop, possibly enriched with live data.
 */
data class Departure(
    val tripId: String,
    val routeShortName: String,
    val headsign: String,
    val departureSec: Int,
    val arrivalSec: Int,
    val status: LiveStatus,
    val delaySec: Int,
)
