package com.melvora.app.domain

/**
 * A resolved journey: board [routeIds] at [originStop], alight at [destinationStop].
 * When set, [transferStop] is the interchange between legs and [isTransfer] is true.
 */
data class RoutePlan(
    val originStop: Stop,
    val destinationStop: Stop,
    val routeIds: List<String>,
    val routeShortNames: List<String>,
    val rideMinutes: Int,
    val transferStop: Stop? = null,
    /** Route ids used when boarding; defaults to [routeIds]. */
    val boardRouteIds: List<String> = routeIds,
) {
    /**
     * Computed on each read, so a plan counts as a transfer exactly when transferStop is non-null.
     */
    val isTransfer: Boolean get() = transferStop != null
}
