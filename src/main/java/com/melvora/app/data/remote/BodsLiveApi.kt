package com.melvora.app.data.remote

import com.google.transit.realtime.GtfsRealtime.FeedMessage
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vehicle positions around Oxford from the Bus Open Data Service's GTFS-RT feed, whose trip ids
 * are the timetable's. No network, a refused key or a bad body give an empty list, so the board
 * falls back to the timetable.
 */
class BodsLiveApi(private val apiKey: String, private val baseUrl: String) {
    suspend fun fetchVehicles(): List<LiveVehicle> = withContext(Dispatchers.IO) {
        runCatching { fetch() }.getOrDefault(emptyList())
    }

    private fun fetch(): List<LiveVehicle> {
        val url = "${baseUrl.trimEnd('/')}/api/v1/gtfsrtdatafeed/?boundingBox=$OXFORD_BOX" +
            "&api_key=${URLEncoder.encode(apiKey, "UTF-8")}"
        val feed = httpGet(url) { FeedMessage.parseFrom(it) } ?: return emptyList()
        return feed.entityList.filter { it.hasVehicle() }.map { e ->
            val v = e.vehicle
            LiveVehicle(
                tripId = if (v.hasTrip() && v.trip.hasTripId()) v.trip.tripId else null,
                timestampSec = if (v.hasTimestamp()) v.timestamp else null,
                lat = if (v.hasPosition()) v.position.latitude.toDouble() else null,
                lon = if (v.hasPosition()) v.position.longitude.toDouble() else null,
            )
        }
    }

    private companion object {
        // minLatitude, maxLatitude, minLongitude, maxLongitude around Oxford.
        const val OXFORD_BOX = "51.68,51.86,-1.40,-1.10"
    }
}
