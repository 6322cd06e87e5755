package com.melvora.app.data.repo

import com.melvora.app.data.db.GtfsDao
import com.melvora.app.data.db.StopEntity
import com.melvora.app.data.db.StopTimeEntity
import com.melvora.app.data.remote.BodsLiveApi
import com.melvora.app.data.remote.LiveVehicle
import com.melvora.app.util.Geo
import com.melvora.app.util.TimeUtils
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Fetches real-time vehicle positions and estimates delay seconds per trip.
 */
class LiveClient(
    private val api: BodsLiveApi,
    private val dao: GtfsDao,
) {
    /** Returns tripId -> delay seconds (positive = late). */
    suspend fun fetchDelays(nowLocal: LocalDateTime = TimeUtils.localNow()): Map<String, Int> {
        val vehicles = api.fetchVehicles()
        if (vehicles.isEmpty()) return emptyMap()

        // Stops are loaded once per fetch, not once per vehicle.
        val stops = dao.allStops().associateBy { it.stopId }
        val out = LinkedHashMap<String, Int>()
        for (v in vehicles) {
            val tripId = v.tripId ?: continue
            val ts = v.timestampSec ?: continue
            val lat = v.lat ?: continue
            val lon = v.lon ?: continue

            val stopTimes = dao.stopTimesForTrip(tripId)
            if (stopTimes.isEmpty()) continue

            val delay = estimateDelaySeconds(lat, lon, ts, stopTimes, stops, nowLocal)
            // Estimates are clamped to one hour early or late; a later vehicle on the same trip
            // overwrites an earlier one.
            if (delay != null) out[tripId] = delay.coerceIn(-3600, 3600)
        }
        return out
    }

    companion object {
        /**
         * Heuristic: find nearest scheduled stop; compare vehicle GPS time vs scheduled
         * departure at that stop for [now].
         */
        fun estimateDelaySeconds(
            lat: Double,
            lon: Double,
            timestampSec: Long,
            stopTimes: List<StopTimeEntity>,
            stops: Map<String, StopEntity>,
            now: LocalDateTime,
            maxStopDistanceMeters: Double = 2000.0,
        ): Int? {
            var bestSt: StopTimeEntity? = null
            var bestDist = Double.MAX_VALUE
            for (st in stopTimes) {
                val s = stops[st.stopId] ?: continue
                val d = Geo.haversineMeters(lat, lon, s.lat, s.lon)
                if (d < bestDist) {
                    bestDist = d
                    bestSt = st
                }
            }
            val chosen = bestSt ?: return null
            // A nearest stop beyond the limit gives no estimate rather than a guess.
            if (bestDist > maxStopDistanceMeters) return null

            // A departure of 0 or less counts as missing and the arrival is used; if that is also
            // 0 or less, no delay is given.
            val depSec = chosen.departureTime.takeIf { it > 0 } ?: chosen.arrivalTime
            if (depSec <= 0) return null

            val scheduledEpoch = scheduledDepartureEpoch(depSec, now)
            return (timestampSec - scheduledEpoch).toInt()
        }

        private fun scheduledDepartureEpoch(depSec: Int, now: LocalDateTime): Long {
            val secInDay = depSec % 86400
            // The wrapped time is placed on the date that puts it nearest to now: 90000 becomes
            // 3600 seconds after the previous midnight at 00:30, but after the next one at 23:50.
            val dayOffset = Math.floorDiv(TimeUtils.secondsSinceMidnight(now) - secInDay + 43_200, 86_400)
            val date = now.toLocalDate().plusDays(dayOffset.toLong())
            return date.atStartOfDay(TimeUtils.ZONE)
                .plusSeconds(secInDay.toLong())
                .toEpochSecond()
        }
    }
}
