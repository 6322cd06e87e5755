/*
 * Holds a transit stop's id, display name and latitude/longitude coordinates.
 */
package com.melvora.app.domain

data class Stop(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
