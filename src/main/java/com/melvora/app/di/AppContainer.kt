/*
 * Builds the app's object graph by hand from the application context. It creates one database, a
 * settings store, a GTFS importer, geocoding and live-bus HTTP clients, and repositories that all
 * read through the database's GTFS DAO. Property initializers run top to bottom, so every
 * dependency is declared above the objects that take it.
 */
package com.melvora.app.di

import android.content.Context
import com.melvora.app.data.db.NextBusDatabase
import com.melvora.app.data.gtfs.GtfsImporter
import com.melvora.app.data.remote.BodsLiveApi
import com.melvora.app.data.remote.NominatimClient
import com.melvora.app.data.repo.DeparturesRepository
import com.melvora.app.data.repo.JourneyRepository
import com.melvora.app.data.repo.LiveClient
import com.melvora.app.data.repo.Planner
import com.melvora.app.data.settings.SettingsRepository

/**
 * Manual DI container — wires together DB, repositories and the live API client.
 */
class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the passed one keeps these long-lived objects
     * from pinning a shorter-lived context.
     */
    private val appContext = context.applicationContext

    val database: NextBusDatabase = NextBusDatabase.build(appContext)
    val settings: SettingsRepository = SettingsRepository(appContext)
    val importer: GtfsImporter = GtfsImporter(database)
    // A run on this machine points the services at local stand-ins through these properties.
    val nominatim: NominatimClient =
        NominatimClient(System.getProperty("nextbus.nominatim.url", "https://nominatim.openstreetmap.org"))
    val liveApi: BodsLiveApi =
        BodsLiveApi("YOUR_BODS_API_KEY", System.getProperty("nextbus.bods.url", "https://data.bus-data.dft.gov.uk"))
    val liveClient: LiveClient = LiveClient(liveApi, database.gtfsDao())
    /**
     * Departures reuse the liveClient instance above, so live lookups for this repository go
     * through that one object.
     */
    val departures: DeparturesRepository = DeparturesRepository(database.gtfsDao(), liveClient)
    val planner: Planner = Planner(database.gtfsDao())
    val journeys: JourneyRepository = JourneyRepository(
        context = appContext,
        dao = database.gtfsDao(),
        importer = importer,
        planner = planner,
        nominatim = nominatim,
        settings = settings,
    )
}
