package com.melvora.app.data.repo

import android.content.Context
import com.melvora.app.data.db.GtfsDao
import com.melvora.app.data.db.JourneyEntity
import com.melvora.app.data.gtfs.GtfsImporter
import com.melvora.app.data.remote.NominatimClient
import com.melvora.app.data.settings.SettingsRepository
import com.melvora.app.domain.Direction
import com.melvora.app.domain.Journey
import com.melvora.app.domain.RoutePlan
import com.melvora.app.util.Geo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Orchestrates GTFS import, geocoding and journey planning.
 */
class JourneyRepository(
    private val context: Context,
    private val dao: GtfsDao,
    private val importer: GtfsImporter,
    private val planner: Planner,
    private val nominatim: NominatimClient,
    private val settings: SettingsRepository,
) {
    /**
     * The conversion runs on every list the DAO emits, and only while a collector is active.
     */
    val journeys: Flow<List<Journey>> = dao.observeJourneys().map { it.map { e -> e.toDomain() } }

    suspend fun currentJourneys(): List<Journey> = dao.journeys().map { it.toDomain() }

    /** Import the bundled GTFS feed if not already present. Returns true if data is available. */
    suspend fun ensureGtfsImported(onProgress: (String) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        // A non-zero stop count is the marker that data is already present, so the asset is
        // neither opened nor re-imported.
        if (dao.stopCount() > 0) return@withContext true
        // Any exception from opening the asset or importing becomes false. The use block closes
        // the stream whether the import succeeds or throws.
        runCatching {
            context.assets.open("gtfs/oxford.zip").use { importer.import(it, onProgress) }
            true
        }.getOrDefault(false)
    }

    /**
     * Uses the same stop-count check as ensureGtfsImported but never triggers an import.
     */
    suspend fun isGtfsImported(): Boolean = dao.stopCount() > 0

    /**
     * Build both directions from already-resolved coordinates. Returns an error message
     * or null on success.
     */
    suspend fun setupJourneysWithCoords(
        homeLabel: String, homeLat: Double, homeLon: Double,
        workLabel: String, workLat: Double, workLon: Double,
        onProgress: (String) -> Unit = {},
    ): String? = withContext(Dispatchers.IO) {
        onProgress("Detecting your route…")
        // Each direction is planned separately. If either plan is null, the method returns before
        // any write, so earlier journeys and settings stay unchanged.
        val toWorkPlan = planner.plan(homeLat, homeLon, workLat, workLon)
            ?: return@withContext "No bus route found between those Oxford addresses. Try a different street or postcode."
        val toHomePlan = planner.plan(workLat, workLon, homeLat, homeLon)
            ?: return@withContext "No bus route found between those Oxford addresses. Try a different street or postcode."

        // The TO_HOME entity swaps both the labels and the coordinate pairs, so its origin is work
        // and its destination is home.
        dao.upsertJourney(buildEntity(Direction.TO_WORK, homeLabel, workLabel, toWorkPlan,
            homeLat, homeLon, workLat, workLon))
        dao.upsertJourney(buildEntity(Direction.TO_HOME, workLabel, homeLabel, toHomePlan,
            workLat, workLon, homeLat, homeLon))
        // Settings are saved only after both journeys have been upserted.
        settings.save(homeLabel, workLabel)
        null
    }

    /**
     * Geocode home/work (online) and build both journey directions by planning
     * the best A->B route. Returns an error message or null on success.
     */
    suspend fun setupJourneys(home: String, work: String, onProgress: (String) -> Unit = {}): String? =
        withContext(Dispatchers.IO) {
            onProgress("Geocoding home…")
            val homeGeo = nominatim.geocode(home)
                ?: return@withContext "Could not find your home address. Try a nearby street or postcode."
            onProgress("Geocoding work…")
            val workGeo = nominatim.geocode(work)
                ?: return@withContext "Could not find your work address. Try a nearby street or postcode."

            // The geocoder's lat and lon are strings here, and text that does not parse becomes
            // null, which the check below turns into an error message.
            val homeLat = homeGeo.lat.toDoubleOrNull(); val homeLon = homeGeo.lon.toDoubleOrNull()
            val workLat = workGeo.lat.toDoubleOrNull(); val workLon = workGeo.lon.toDoubleOrNull()
            if (homeLat == null || homeLon == null || workLat == null || workLon == null) {
                return@withContext "Could not resolve coordinates for one of your addresses."
            }

            onProgress("Detecting your route…")
            val toWorkPlan = planner.plan(homeLat, homeLon, workLat, workLon)
                ?: return@withContext "No bus route found between those addresses. Try a different address."
            val toHomePlan = planner.plan(workLat, workLon, homeLat, homeLon)
                ?: return@withContext "No bus route found between those addresses. Try a different address."

            // The stored labels are the addresses exactly as the user typed them, not the
            // geocoder's names.
            dao.upsertJourney(buildEntity(Direction.TO_WORK, home, work, toWorkPlan, homeLat, homeLon, workLat, workLon))
            dao.upsertJourney(buildEntity(Direction.TO_HOME, work, home, toHomePlan, workLat, workLon, homeLat, homeLon))
            settings.save(home, work)
            null
        }

    private fun buildEntity(
        direction: Direction,
        originLabel: String,
        destLabel: String,
        plan: RoutePlan,
        originLat: Double, originLon: Double,
        destLat: Double, destLon: Double,
    ): JourneyEntity {
        // Walking time from the origin to the boarding stop and from the alighting stop to the destination.
        val walkToOriginMinutes =
            Geo.walkMinutes(Geo.haversineMeters(originLat, originLon, plan.originStop.lat, plan.originStop.lon))

        // Arguments run from the alighting stop to the destination, the reverse order of the walk
        // to the boarding stop.
        val walkToDestMinutes =
            Geo.walkMinutes(Geo.haversineMeters(plan.destinationStop.lat, plan.destinationStop.lon, destLat, destLon))

        // A missing transfer stop is stored as empty strings, and route lists are joined with
        // commas. totalMinutes adds ride time and both walks, for example 18 + 5 + 7 = 30.
        return JourneyEntity(
            direction = direction.name,
            originLabel = originLabel,
            destinationLabel = destLabel,
            originStopId = plan.originStop.id,
            originStopName = plan.originStop.name,
            destinationStopId = plan.destinationStop.id,
            destinationStopName = plan.destinationStop.name,
            transferStopId = plan.transferStop?.id ?: "",
            transferStopName = plan.transferStop?.name ?: "",
            routeShortNames = plan.routeShortNames.joinToString(","),
            legRouteIds = plan.boardRouteIds.joinToString(","),
            walkMinutes = walkToOriginMinutes,
            walkToDestinationMinutes = walkToDestMinutes,
            rideMinutes = plan.rideMinutes,
            totalMinutes = plan.rideMinutes + walkToOriginMinutes + walkToDestMinutes,
        )
    }

    /**
     * Reverses buildEntity: blank transfer fields become null, and filtering blanks turns an empty
     * list string into an empty list rather than one blank entry. Direction.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    fun JourneyEntity.toDomain() = Journey(
        direction = Direction.valueOf(direction),
        originLabel = originLabel, destinationLabel = destinationLabel,
        originStopId = originStopId, originStopName = originStopName,
        destinationStopId = destinationStopId, destinationStopName = destinationStopName,
        transferStopId = transferStopId.ifBlank { null },
        transferStopName = transferStopName.ifBlank { null },
        routeShortNames = routeShortNames.split(',').filter { it.isNotBlank() },
        legRouteIds = legRouteIds.split(',').filter { it.isNotBlank() },
        walkMinutes = walkMinutes, walkToDestinationMinutes = walkToDestinationMinutes,
        rideMinutes = rideMinutes, totalMinutes = totalMinutes,
    )
}
