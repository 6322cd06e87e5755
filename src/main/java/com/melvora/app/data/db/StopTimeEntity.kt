package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per trip and stopSequence; the second index orders each stop's calls by arrivalTime.
 */
@Entity(
    tableName = "stop_times",
    primaryKeys = ["tripId", "stopSequence"],
    indices = [Index("stopId"), Index("stopId", "arrivalTime")],
)
data class StopTimeEntity(
    val tripId: String,
    val arrivalTime: Int,
    val departureTime: Int,
    val stopId: String,
    val stopSequence: Int,
)
