/*
 * Room table of trips, each tied to a route and a service, with headsign and direction.
 */
package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * routeId and serviceId are indexed for lookups but not declared as foreign keys, so Room does not
 * check that they exist.
 */
@Entity(
    tableName = "trips",
    indices = [Index("routeId"), Index("serviceId")],
)
data class TripEntity(
    @PrimaryKey val tripId: String,
    val routeId: String,
    val serviceId: String,
    val headsign: String,
    val directionId: Int,
)
