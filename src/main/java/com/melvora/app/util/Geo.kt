package com.melvora.app.util

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances on the Earth's surface and walking times. */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    // An average walking pace of 80 m a minute (4.8 km/h).
    private const val WALK_METERS_PER_MINUTE = 80.0

    /** Great-circle distance in metres between two coordinates in degrees. */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    /** Whole minutes to walk [meters], rounded up. */
    fun walkMinutes(meters: Double): Int = ceil(meters / WALK_METERS_PER_MINUTE).toInt()
}
