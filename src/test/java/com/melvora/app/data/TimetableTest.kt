package com.melvora.app.data

import androidx.test.core.app.ApplicationProvider
import com.melvora.app.NextBusApp
import com.melvora.app.data.db.StopEntity
import com.melvora.app.data.db.StopTimeEntity
import com.melvora.app.data.remote.BodsLiveApi
import com.melvora.app.data.repo.DeparturesRepository
import com.melvora.app.data.repo.LiveClient
import com.melvora.app.domain.Direction
import com.melvora.app.domain.Journey
import com.melvora.app.zipOf
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: the feed import, the planner's direct and one-change plans, and the departure rules. */
@RunWith(RobolectricTestRunner::class)
class TimetableTest {
    private val app get() = ApplicationProvider.getApplicationContext<NextBusApp>().container
    private val dao get() = app.database.gtfsDao()

    private suspend fun load(vararg files: Pair<String, String>) =
        app.importer.`import`(zipOf(*files).inputStream())

    @Test
    fun importReadsQuotedFieldsBomCrlfAndAnyColumnOrder() = runBlocking {
        load(
            "feed/stops.txt" to "\uFEFFstop_id,stop_lon,stop_name,stop_lat\r\n" +
                "Q,-1.26,\"Queen St, \"\"Carfax\"\"\nstop\",51.75\r\nP,-1.27,Plain,51.76\r\n",
            "stop_times.txt" to "stop_sequence,stop_id,departure_time,trip_id,arrival_time\r\n" +
                "2,P,25:10:00,T,25:09:00\r\n1,Q,24:59:30,T,24:59:00\r\n",
        )
        assertEquals(
            listOf(StopEntity("P", "Plain", 51.76, -1.27), StopEntity("Q", "Queen St, \"Carfax\"\nstop", 51.75, -1.26)),
            dao.allStops().sortedBy { it.stopId },
        )
        assertEquals(
            listOf(StopTimeEntity("T", 89_940, 89_970, "Q", 1), StopTimeEntity("T", 90_540, 90_600, "P", 2)),
            dao.stopTimesForTrip("T"),
        )
    }

    @Test
    fun plansDirectAndOneChangeTripsOnTheBundledFeed() = runBlocking {
        app.journeys.ensureGtfsImported()
        // Summertown to Gloucester Green: route 2 all the way.
        val direct = app.planner.plan(51.7755, -1.2640, 51.7537, -1.2625)!!
        assertEquals(
            listOf("SUMMERTOWN", null, listOf("2")),
            listOf(direct.originStop.id, direct.transferStop, direct.routeShortNames),
        )
        // Kidlington to Blackbird Leys: route 2 into town, then route 5 from Queen Street.
        val change = app.planner.plan(51.8228, -1.2880, 51.7150, -1.2012)!!
        assertEquals(
            listOf("KID_HS", "QUEEN_ST", "LEYS_CENTRE", listOf("2", "5"), listOf("R2")),
            listOf(
                change.originStop.id,
                change.transferStop?.id,
                change.destinationStop.id,
                change.routeShortNames,
                change.boardRouteIds,
            ),
        )
        // The way back names its routes in the order they are ridden.
        assertEquals(listOf("5", "2"), app.planner.plan(51.7150, -1.2012, 51.8228, -1.2880)!!.routeShortNames)
    }

    @Test
    fun aChangePlanBoardsAtTheStopItsFirstLegLeavesFrom() = runBlocking {
        // Home is at A, whose only route goes to X; B, 111 m on, has the route to the change at T.
        load(
            "stops.txt" to "stop_id,stop_lat,stop_lon\nA,51.8,-1.3\nB,51.801,-1.3\nX,51.85,-1.3\n" +
                "T,51.75,-1.3\nD,51.7,-1.3",
            "routes.txt" to "route_id,route_short_name\nRA,A\nRB,B\nRC,C",
            "trips.txt" to "route_id,service_id,trip_id\nRA,S,a\nRB,S,b\nRC,S,c",
            "stop_times.txt" to "trip_id,arrival_time,departure_time,stop_id,stop_sequence\n" +
                "a,8:00,8:00,A,1\na,8:10,8:10,X,2\nb,8:00,8:00,B,1\nb,8:10,8:10,T,2\n" +
                "c,8:20,8:20,T,1\nc,8:30,8:30,D,2",
        )
        val plan = app.planner.plan(51.8, -1.3, 51.7, -1.3)!!
        // Issue 11: the ride is each bus's own time, 10 + 10 min, not the wait at T as well.
        assertEquals(
            listOf("B", "T", listOf("B", "C"), 20),
            listOf(plan.originStop.id, plan.transferStop?.id, plan.routeShortNames, plan.rideMinutes),
        )
    }

    @Test
    fun departuresFollowTheCalendarAndPutTripsPastMidnightOnTheirServiceDay() = runBlocking {
        load(
            "routes.txt" to "route_id,route_short_name\nR,1",
            "trips.txt" to "route_id,service_id,trip_id\nR,WK,day\nR,WE,end\nR,WK,night",
            "calendar.txt" to "service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n" +
                "WK,1,1,1,1,1,0,0,20260101,20271231\nWE,0,0,0,0,0,1,1,20260101,20271231",
            "calendar_dates.txt" to "service_id,date,exception_type\nWK,20260311,2\nWE,20260311,1",
            "stop_times.txt" to "trip_id,arrival_time,departure_time,stop_id,stop_sequence\n" +
                "day,8:00,8:00,S,1\nday,8:10,8:10,E,2\nend,9:00,9:00,S,1\nend,9:10,9:10,E,2\n" +
                "night,24:30,24:30,S,1\nnight,24:40,24:40,E,2",
        )
        // The live feed is a closed port, so every departure is the timetable's.
        val departures = DeparturesRepository(dao, LiveClient(BodsLiveApi("", "http://127.0.0.1:1"), dao))
        val journey = Journey(Direction.TO_WORK, "", "", "S", "", "E", "", null, null, listOf("1"), listOf("R"), 0, 0, 0, 0)
        suspend fun at(now: String) =
            departures.upcoming(journey, LocalDateTime.parse(now)).map { it.tripId to it.departureSec }

        // Wednesday: the weekday service only, its 24:30 trip after tonight's midnight.
        assertEquals(listOf("day" to 28_800, "night" to 88_200), at("2026-03-04T07:00"))
        // Friday 23:50: that trip leaves in 40 minutes.
        assertEquals(listOf("night" to 88_200), at("2026-03-06T23:50"))
        // Wednesday 11 March: calendar_dates removes the weekday service and adds the weekend one.
        assertEquals(listOf("end" to 32_400), at("2026-03-11T07:00"))
        // Saturday 00:10: Friday's 24:30 trip leaves at 00:30, then the weekend service.
        assertEquals(listOf("night" to 1_800, "end" to 32_400), at("2026-03-07T00:10"))
        // Monday 00:10: no weekday service ran on Sunday, so the 24:30 trip is Monday's.
        assertEquals(listOf("day" to 28_800, "night" to 88_200), at("2026-03-09T00:10"))
    }
}
