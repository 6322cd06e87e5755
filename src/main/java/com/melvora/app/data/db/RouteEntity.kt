/*
 * Room table of transit routes, keyed by routeId.
 */
package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The non-unique index on shortName supports queries that filter or join by it.
 */
@Entity(tableName = "routes", indices = [Index("shortName")])
data class RouteEntity(
    @PrimaryKey val routeId: String,
    val agencyId: String,
    val shortName: String,
    val longName: String,
    val type: Int,
)
