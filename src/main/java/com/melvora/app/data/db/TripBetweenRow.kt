package com.melvora.app.data.db

/** A trip between two stops, with calling times at both (origin->destination). */
data class TripBetweenRow(
    val tripId: String,
    val routeId: String,
    val serviceId: String,
    val shortName: String,
    val headsign: String,
    val departureSec: Int,     // origin departure
    val arrivalSec: Int,       // destination arrival
)
