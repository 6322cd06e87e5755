/*
 * Room table with one row per call of a trip at a stop, holding integer arrival and departure
 * times.
 */
package com.melvora.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows only one row per trip and sequence number. The
 * stopId-plus-arrivalSeconds index serves lookups of a stop's calls ordered or filtered by
 * arrival.
 */
@Entity(
    tableName = "stop_times",
    primaryKeys = ["tripId", "sequence"],
    indices = [Index("stopId"), Index("stopId", "arrivalSeconds")],
)
/**
 * arrivalTime and stopSequence are stored as columns arrivalSeconds and sequence, so queries and
 * keys must use those names.
 */
data class StopTimeEntity(
    val tripId: String,
    @ColumnInfo(name = "arrivalSeconds") val arrivalTime: Int,
    val departureTime: Int,
    val stopId: String,
    @ColumnInfo(name = "sequence") val stopSequence: Int,
)
