/*
 * Room DAO for the GTFS tables and the saved journeys. Bulk inserts replace any row with the same
 * primary key, and each clear method empties one table. The queries look up stop times at a stop,
 * trips that run between two stops and the routes, trips and calendar rows for given ids.
 * serviceIdsForRoutes returns ids in the same form that calendarsFor and calendarDatesFor take.
 */
package com.melvora.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GtfsDao {

    // ---- bulk inserts ----

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStops(rows: List<StopEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoutes(rows: List<RouteEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrips(rows: List<TripEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStopTimes(rows: List<StopTimeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCalendars(rows: List<CalendarEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCalendarDates(rows: List<CalendarDateEntity>)

    /**
     * Inserts replace only rows whose key matches a new row. If a reload skips these deletes, rows
     * missing from the new feed stay in the table.
     */
    @Query("DELETE FROM stops") suspend fun clearStops()
    @Query("DELETE FROM routes") suspend fun clearRoutes()
    @Query("DELETE FROM trips") suspend fun clearTrips()
    @Query("DELETE FROM stop_times") suspend fun clearStopTimes()
    @Query("DELETE FROM calendar") suspend fun clearCalendar()
    @Query("DELETE FROM calendar_dates") suspend fun clearCalendarDates()

    // ---- journeys ----

    @Query("SELECT * FROM journeys ORDER BY direction")
    fun observeJourneys(): Flow<List<JourneyEntity>>

    /**
     * direction is the primary key, so saving a journey for a direction that already has one
     * overwrites it. The table keeps at most one journey per direction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertJourney(journey: JourneyEntity)

    @Query("SELECT * FROM journeys ORDER BY direction")
    suspend fun journeys(): List<JourneyEntity>

    /**
     * Returns null when no journey is saved for that direction.
     */
    @Query("SELECT * FROM journeys WHERE direction = :direction LIMIT 1")
    suspend fun journey(direction: String): JourneyEntity?

    @Query("DELETE FROM journeys")
    suspend fun clearJourneys()

    // ---- validation / queries ----

    @Query("SELECT COUNT(*) FROM stops")
    suspend fun stopCount(): Int

    /**
     * Loads the whole stops table into memory at once.
     */
    @Query("SELECT * FROM stops")
    suspend fun allStops(): List<StopEntity>

    /** Service ids used by trips on the given routes. */
    @Query("SELECT DISTINCT serviceId FROM trips WHERE routeId IN (:routeIds)")
    suspend fun serviceIdsForRoutes(routeIds: List<String>): List<String>

    /** Stop times at a stop, with their trip's route, service, route name and headsign. */
    @Query(
        """
        SELECT st.*, t.routeId, t.serviceId, r.shortName, t.headsign
        FROM stop_times st
        JOIN trips t ON t.tripId = st.tripId
        JOIN routes r ON r.routeId = t.routeId
        WHERE st.stopId = :stopId
        """,
    )
    /**
     * The inner joins drop stop times whose tripId has no row in trips, or whose route has no row
     * in routes.
     */
    suspend fun stopAt(stopId: String): List<StopAtRow>

    /** Trips that visit both stops in order, between an origin and a destination. */
    @Query(
        """
        SELECT DISTINCT t.tripId, t.routeId, r.shortName, t.serviceId,
               a.arrivalSeconds AS boardSeconds, b.arrivalSeconds AS alightSeconds,
               t.headsign
        FROM stop_times a
        JOIN stop_times b ON b.tripId = a.tripId AND b.sequence > a.sequence
        JOIN trips t ON t.tripId = a.tripId
        JOIN routes r ON r.routeId = t.routeId
        WHERE a.stopId = :originStopId AND b.stopId = :destStopId
          AND t.routeId IN (:routeIds)
        """,
    )
    /**
     * Pairs every origin stop time with every later stop time of the same trip at the destination.
     * DISTINCT does not merge these pairs, because their times differ. For example, a trip at the
     * origin at sequences 1 and 5 and at the destination at 3 and 7 yields three rows: (1,3),
     * (1,7) and (5,7). Board and alight times both come from arrivalSeconds.
     */
    suspend fun tripsBetween(
        originStopId: String,
        destStopId: String,
        routeIds: List<String>,
    ): List<TripBetweenRow>

    /**
     * Returns null when tripId has no row.
     */
    @Query("SELECT * FROM trips WHERE tripId = :tripId LIMIT 1")
    suspend fun tripById(tripId: String): TripEntity?

    @Query("SELECT * FROM stop_times WHERE tripId = :tripId ORDER BY sequence")
    suspend fun stopTimesForTrip(tripId: String): List<StopTimeEntity>

    /** Calendar rows for the given service ids. */
    @Query("SELECT * FROM calendar WHERE serviceId IN (:serviceIds)")
    suspend fun calendarsFor(serviceIds: List<String>): List<CalendarEntity>

    /** calendar_dates exceptions for the given service ids (per-date add/remove). */
    @Query("SELECT * FROM calendar_dates WHERE serviceId IN (:serviceIds)")
    suspend fun calendarDatesFor(serviceIds: List<String>): List<CalendarDateEntity>

    /**
     * Ids with no route row are left out. No ORDER BY is given, so the result need not follow the
     * order of ids.
     */
    @Query("SELECT * FROM routes WHERE routeId IN (:ids)")
    suspend fun routesByIds(ids: List<String>): List<RouteEntity>
}
