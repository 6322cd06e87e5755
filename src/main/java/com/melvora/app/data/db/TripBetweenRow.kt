package com.melvora.app.data.db

import androidx.room.ColumnInfo

/** A trip between two stops, with calling times at both (origin->destination). */
data class TripBetweenRow(
    val tripId: String,
    val routeId: String,
    val serviceId: String,
    val shortName: String,
    val headsign: String,
    @ColumnInfo(name = "boardSeconds") val departureSec: Int,     // origin boarding time
    @ColumnInfo(name = "alightSeconds") val arrivalSec: Int,       // destination arrival
)
