/*
 * Holds one static GTFS route with a fallback display label.
 */
package com.melvora.app.domain

/** Represents a static GTFS route/service. */
data class RouteInfo(
    val id: String,
    val agencyId: String,
    val shortName: String,
    val longName: String,
    val type: Int,
) {
    /**
     * A blank short name falls back to the long name, then to the id.
     */
    val displayName: String get() = shortName.ifBlank { longName }.ifBlank { id }
}
