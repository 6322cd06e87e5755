package com.melvora.app.data.repo

import com.melvora.app.data.db.GtfsDao
import com.melvora.app.data.db.StopAtRow
import com.melvora.app.data.db.StopEntity
import com.melvora.app.data.db.StopTimeEntity
import com.melvora.app.domain.RoutePlan
import com.melvora.app.domain.Stop
import com.melvora.app.util.Geo

/**
 * Trip planner over the GTFS schedule.
 */
class Planner(private val dao: GtfsDao) {

    data class Nearby(val stop: Stop, val distanceMeters: Double)

    /** Stops near a coordinate, within walking distance, nearest first. */
    suspend fun nearestStops(lat: Double, lon: Double, k: Int = 8, maxMeters: Double = 2500.0): List<Nearby> =
        dao.allStops()
            .asSequence()
            .map { Nearby(Stop(it.stopId, it.name, it.lat, it.lon), Geo.haversineMeters(lat, lon, it.lat, it.lon)) }
            .filter { it.distanceMeters <= maxMeters }
            .sortedBy { it.distanceMeters }
            .take(k)
            .toList()

    /**
     * Plan origin -> destination. Each is a lat/lon. Tries a direct trip
     * first, then falls back to one-transfer trips.
     */
    suspend fun plan(originLat: Double, originLon: Double, destLat: Double, destLon: Double): RoutePlan? {
        val origins = nearestStops(originLat, originLon)
        val dests = nearestStops(destLat, destLon)
        // Returns null when either end has no stop within the walking limit.
        if (origins.isEmpty() || dests.isEmpty()) return null
        // Built once here, so planTransfer can look up transfer stops without another query.
        val stopMap = dao.allStops().associateBy { it.stopId }
        return planDirect(origins, dests) ?: planTransfer(origins, dests, destLat, destLon, stopMap)
    }

    /** Best single-route trip among all origin/destination combinations. */
    private suspend fun planDirect(origins: List<Nearby>, dests: List<Nearby>): RoutePlan? {
        var best: Candidate? = null
        for (o in origins) {
            // associateBy keeps the last row per trip, so a trip that visits this stop twice keeps
            // only one visit.
            val oRows = dao.stopAt(o.stop.id).associateBy { it.tripId }
            for (d in dests) {
                val dRows = dao.stopAt(d.stop.id).associateBy { it.tripId }
                // routeId -> shortest ride (arrSec - depSec) on that route
                val rideByRoute = mutableMapOf<String, Int>()
                for ((trip, oRow) in oRows) {
                    val dRow = dRows[trip] ?: continue
                    if (dRow.stopSequence <= oRow.stopSequence) continue // must board before alighting
                    val ride = linearRide(oRow.departureSec, dRow.arrivalSec)
                    val routeId = oRow.routeId
                    val prev = rideByRoute[routeId]
                    if (prev == null || ride < prev) rideByRoute[routeId] = ride
                }
                if (rideByRoute.isEmpty()) continue
                // Integer division truncates, so a 659 s ride counts as 10 minutes. The ride time
                // is the fastest route, but every connecting route is still listed.
                val rideMin = rideByRoute.values.min() / 60
                val total = Geo.walkMinutes(o.distanceMeters) + rideMin + Geo.walkMinutes(d.distanceMeters)
                val ids = rideByRoute.keys.toList()
                val plan = RoutePlan(o.stop, d.stop, ids, shortNamesFor(ids), rideMin)
                // A strict comparison keeps the first plan found when totals tie.
                if (best == null || total < best.totalMinutes) best = Candidate(plan, total)
            }
        }
        return best?.plan
    }

    private data class Leg(val stop: Stop, val row: StopAtRow)

    /** Best one-transfer trip: board route A at an origin stop, alight at a
     *  transfer stop that route B serves later, ride B to a real destination stop. */
    private suspend fun planTransfer(
        origins: List<Nearby>,
        dests: List<Nearby>,
        destLat: Double,
        destLon: Double,
        stopMap: Map<String, StopEntity>,
    ): RoutePlan? {
        // Cap on how many legs are expanded.
        val CAP = 150

        // All boardable legs (trip + boarding position) at each origin-area stop.
        val originLegs = origins.flatMap { o -> dao.stopAt(o.stop.id).map { Leg(o.stop, it) } }

        // Destination-area legs, indexed by every earlier stop of their trip with the trip's own
        // stop time there, so a transfer stop is found by a map lookup rather than a scan.
        val destLegs = dests.flatMap { d -> dao.stopAt(d.stop.id).map { Leg(d.stop, it) } }
        val destByBoard = LinkedHashMap<String, MutableList<Pair<Leg, StopTimeEntity>>>()
        for (leg in destLegs.take(CAP)) {
            for (st in dao.stopTimesForTrip(leg.row.tripId)) {
                // The strict comparison leaves out the destination stop itself. Only the first CAP
                // destination legs are indexed, so transfers onto later legs are never found.
                if (st.stopSequence < leg.row.stopSequence) {   // boarding here, this trip later reaches the destination stop
                    destByBoard.getOrPut(st.stopId) { mutableListOf() }.add(leg to st)
                }
            }
        }

        var best: Candidate? = null
        for (o in origins) {
            for (leg1 in originLegs.take(CAP)) {
                // Each first leg pairs only with the origin stop it boards at.
                if (leg1.stop != o.stop) continue
                for (st in dao.stopTimesForTrip(leg1.row.tripId)) {
                    if (st.stopSequence <= leg1.row.stopSequence) continue // alight after boarding
                    val candidates = destByBoard[st.stopId] ?: continue
                    for ((leg2, board2) in candidates) {
                        // A leg pair on the same route is skipped, because that trip is already a
                        // direct one.
                        if (leg2.row.routeId == leg1.row.routeId) continue // transfers must change routes
                        val alightToDestMeters = Geo.haversineMeters(leg2.stop.lat, leg2.stop.lon, destLat, destLon)
                        // A transfer stop missing from stopMap is dropped, since it has no stop
                        // details to report.
                        val transfer = stopMap[st.stopId]?.let { Stop(it.stopId, it.name, it.lat, it.lon) } ?: continue
                        val ride1 = linearRide(leg1.row.departureSec, st.arrivalTime)
                        val ride2 = linearRide(board2.departureTime, leg2.row.arrivalSec)
                        // Seconds are summed before the integer division, so legs of 90 s and 90 s
                        // count as 3 minutes, not 2.
                        val ride = (ride1 + ride2) / 60
                        val total = Geo.walkMinutes(o.distanceMeters) + ride + Geo.walkMinutes(alightToDestMeters)
                        val ids = listOf(leg1.row.routeId, leg2.row.routeId)
                        val plan = RoutePlan(o.stop, leg2.stop, ids, shortNamesFor(ids), ride, transfer, listOf(leg1.row.routeId))
                        if (best == null || total < best.totalMinutes) best = Candidate(plan, total)
                    }
                }
            }
        }
        return best?.plan
    }

    /**
     * A blank short name falls back to the long name. Routes with both names blank are dropped, so
     * this list can be shorter than the ids. The names follow the order of the ids (the legs),
     * which the query's rows need not.
     */
    private suspend fun shortNamesFor(routeIds: List<String>): List<String> =
        dao.routesByIds(routeIds).sortedBy { routeIds.indexOf(it.routeId) }
            .map { it.shortName.ifBlank { it.longName } }.filter { it.isNotBlank() }

    /** Elapsed seconds board->alight, wrapping a negative difference past midnight. */
    private fun linearRide(depSec: Int, arrSec: Int): Int {
        var ride = arrSec - depSec
        // A negative difference is taken as crossing midnight: departure 86_100 and arrival 300
        // give -85_800 + 86_400 = 600 s.
        if (ride < 0) ride += 86_400
        return ride
    }

    private data class Candidate(val plan: RoutePlan, val totalMinutes: Int)
}
