/*
 * Room table of stops with a name and latitude/longitude coordinates, keyed by stopId.
 */
package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stops")
data class StopEntity(
    @PrimaryKey val stopId: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
