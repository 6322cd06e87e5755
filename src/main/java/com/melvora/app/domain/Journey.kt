package com.melvora.app.domain

/**
 * A planned journey between two resolved stops, optionally with a transfer.
 */
data class Journey(
    val direction: Direction,
    val originLabel: String,
    val destinationLabel: String,
    val originStopId: String,
    val originStopName: String,
    /** Final alighting stop for the commute. */
    val destinationStopId: String,
    val destinationStopName: String,
    /** Transfer stop; null for single-leg journeys. */
    val transferStopId: String?,
    val transferStopName: String?,
    val routeShortNames: List<String>,
    val legRouteIds: List<String>,
    val walkMinutes: Int,
    val walkToDestinationMinutes: Int,
    val rideMinutes: Int,
    val totalMinutes: Int,
) {
    /**
     * The first leg always boards at the origin stop.
     */
    val boardStopId get() = originStopId
    /**
     * With a transfer, the first leg ends at the transfer stop; single-leg journeys alight at the
     * final destination.
     */
    val alightStopId get() = transferStopId ?: destinationStopId
}
