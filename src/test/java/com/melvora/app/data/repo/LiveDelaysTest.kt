/*
 * Checks three things: LiveClient.estimateDelaySeconds on two stops directly,
 * BodsLiveApi.fetchVehicles against a GTFS-RT feed served locally, and
 * DeparturesRepository.upcoming on the bundled feed, where a live vehicle moves a departure. The
 * companion's @BeforeClass builds the feed once and sets nextbus.bods.url before any Application
 * is created, so app.liveApi and app.departures read that feed. TRIP and NOW tie the parts
 * together: the vehicle reports TRIP with timestamp NOW, and the board is asked at NOW.
 */
package com.melvora.app.data.repo

import androidx.test.core.app.ApplicationProvider
import com.google.transit.realtime.GtfsRealtime
import com.melvora.app.NextBusApp
import com.melvora.app.data.db.StopEntity
import com.melvora.app.data.db.StopTimeEntity
import com.melvora.app.data.remote.BodsLiveApi
import com.melvora.app.data.remote.LiveVehicle
import com.melvora.app.domain.Direction
import com.melvora.app.domain.Journey
import com.melvora.app.domain.LiveStatus
import com.melvora.app.localServer
import com.melvora.app.url
import com.melvora.app.util.TimeUtils
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5: delay estimates, the BODS GTFS-RT client and live times on the departure board. */
@RunWith(RobolectricTestRunner::class)
class LiveDelaysTest {
    /**
     * A getter rather than a stored value, so each use reaches the container of the Application
     * that is current for the test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<NextBusApp>().container

    @Test
    fun estimatesTheDelayAtTheNearestStop() {
        val stops = listOf(StopEntity("A", "A", 51.8, -1.3), StopEntity("B", "B", 51.75, -1.3)).associateBy { it.stopId }
        val times = listOf(StopTimeEntity("T", 28_800, 28_800, "A", 1), StopTimeEntity("T", 29_400, 29_400, "B", 2))
        // Only the latitude varies and the longitude stays at -1.3, so distances run north–south:
        // 0.001° is about 111 m and 0.05° about 5.6 km.
        val delay = { lat: Double, at: String ->
            LiveClient.estimateDelaySeconds(lat, -1.3, epoch("2026-03-04T$at"), times, stops, LocalDateTime.parse(NOW))
        }
        // Seen at 08:02 at A, which is due at 28_800 s (08:00): 120 s late.
        assertEquals(120, delay(51.8, "08:02")) // at A, due 08:00
        // Seen at 08:09 near B, which is due at 29_400 s (08:10): 60 s early.
        assertEquals(-60, delay(51.751, "08:09")) // 111 m from B, due 08:10
        // Whatever distance cut-off applies lies between 111 m, which is accepted, and 5.6 km,
        // which gives null.
        assertNull(delay(51.7, "08:09")) // 5.6 km from B
        // A trip listed at 24:00 and seen at A at 23:59 runs on tonight's service: a minute early.
        val night = listOf(StopTimeEntity("N", 86_400, 86_400, "A", 1))
        val at2359 = epoch("2026-03-04T23:59")
        // Here 86_400 s is 24:00 on the service day of 4 March, which is midnight. Seen at 23:59,
        // that gives -60.
        assertEquals(-60, LiveClient.estimateDelaySeconds(51.8, -1.3, at2359, night, stops, LocalDateTime.parse("2026-03-04T23:58")))
    }

    @Test
    fun readsVehiclesFromTheFeedAndNoneFromAFailingServer() = runBlocking {
        // Protobuf holds the coordinates as floats, so the expected values are the floats widened
        // to Double. The empty VehiclePosition is kept, with every field null.
        assertEquals(
            listOf(LiveVehicle(TRIP, epoch(NOW), 51.7895f.toDouble(), -1.266f.toDouble()), LiveVehicle(null, null, null, null)),
            app.liveApi.fetchVehicles(),
        )
        // A 500 with an empty body must give an empty list rather than an exception.
        val down = localServer { 500 to ByteArray(0) }
        assertEquals(emptyList<LiveVehicle>(), BodsLiveApi("key", down.url).fetchVehicles())
        down.stop(0)
    }

    @Test
    fun theBoardShowsALiveDepartureShiftedByItsDelay() = runBlocking {
        // The import supplies the SUMMERTOWN and QUEEN_ST stops and route R2 that this journey
        // uses.
        app.journeys.ensureGtfsImported()
        // Seen at Cutteslowe at 06:43 while due at 06:40, TRIP is 180 s late. That moves its
        // Summertown time to 24_420 s and marks it LIVE. The next trip keeps its timetable time of
        // 25_140 s (06:59) and stays SCHEDULED.
        val journey = Journey(
            Direction.TO_WORK, "", "", "SUMMERTOWN", "", "QUEEN_ST", "", null, null, listOf("2"), listOf("R2"), 0, 0, 0, 0,
        )
        // The 06:30 is 3 minutes late at Cutteslowe, so it leaves Summertown at 06:47, not 06:44.
        assertEquals(
            listOf(Triple(TRIP, 24_420, LiveStatus.LIVE), Triple("2-WK-0-0645", 25_140, LiveStatus.SCHEDULED)),
            app.departures.upcoming(journey, LocalDateTime.parse(NOW), 2).map { Triple(it.tripId, it.departureSec, it.status) },
        )
    }

    companion object {
        private const val TRIP = "2-WK-0-0630"
        private const val NOW = "2026-03-04T06:43" // a Wednesday

        /**
         * Whole seconds, because GTFS-RT timestamps are in seconds.
         */
        private fun epoch(at: String) = TimeUtils.epochMillis(LocalDateTime.parse(at)) / 1000

        @JvmStatic
        @BeforeClass
        fun serveFeed() {
            // TRIP at Cutteslowe (due 06:40) at NOW, and a vehicle that reports nothing.
            val vehicle = GtfsRealtime.VehiclePosition.newBuilder()
                .setTrip(GtfsRealtime.TripDescriptor.newBuilder().setTripId(TRIP))
                .setPosition(GtfsRealtime.Position.newBuilder().setLatitude(51.7895f).setLongitude(-1.266f))
                .setTimestamp(epoch(NOW))
            // The second entity has no fields at all; fetchVehicles must still return it, with
            // nulls.
            val feed = GtfsRealtime.FeedMessage.newBuilder()
                .setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0"))
                .addEntity(GtfsRealtime.FeedEntity.newBuilder().setId("1").setVehicle(vehicle))
                .addEntity(GtfsRealtime.FeedEntity.newBuilder().setId("2").setVehicle(GtfsRealtime.VehiclePosition.newBuilder()))
                .build().toByteArray()
            // AppContainer reads this when each test's Application is created.
            System.setProperty("nextbus.bods.url", localServer { 200 to feed }.url)
        }
    }
}
