package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved journey direction with its endpoints, transfer stop, leg routes and
 * walking/ride/total times in minutes.
 */
@Entity(tableName = "journeys")
data class JourneyEntity(
    @PrimaryKey val direction: String,
    val originLabel: String,
    val destinationLabel: String,
    val originStopId: String,
    val originStopName: String,
    val destinationStopId: String,
    val destinationStopName: String,
    val transferStopId: String,
    val transferStopName: String,
    val routeShortNames: String,
    val legRouteIds: String,
    val walkMinutes: Int,
    val walkToDestinationMinutes: Int,
    val rideMinutes: Int,
    val totalMinutes: Int,
)
