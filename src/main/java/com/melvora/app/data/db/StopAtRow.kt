package com.melvora.app.data.db

/** A trip serving a stop, with the calling time. */
data class StopAtRow(
    val tripId: String,
    val routeId: String,
    val serviceId: String,
    val shortName: String,
    val headsign: String,
    val stopSequence: Int,
    val departureSec: Int,
    val arrivalSec: Int,
)
