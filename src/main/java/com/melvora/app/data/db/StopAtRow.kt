package com.melvora.app.data.db

import androidx.room.ColumnInfo

/** A trip serving a stop, with the calling time. */
data class StopAtRow(
    val tripId: String,
    val routeId: String,
    val serviceId: String,
    val shortName: String,
    val headsign: String,
    @ColumnInfo(name = "sequence") val stopSequence: Int,
    @ColumnInfo(name = "departureTime") val departureSec: Int,
    @ColumnInfo(name = "arrivalSeconds") val arrivalSec: Int,
)
