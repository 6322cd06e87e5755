/*
 * Declares the Room database over seven tables, the GTFS feed tables and the journeys table, at
 * schema version 7. build opens it from the file nextbus.db.
 */
package com.melvora.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Room database holding the parsed GTFS tables and saved journey settings. */
@Database(
    entities = [StopEntity::class, RouteEntity::class, TripEntity::class,
        StopTimeEntity::class, CalendarEntity::class, CalendarDateEntity::class,
        JourneyEntity::class],
    version = 7,
    exportSchema = false,
)
abstract class NextBusDatabase : RoomDatabase() {
    abstract fun gtfsDao(): GtfsDao

    companion object {
        /**
         * With destructive fallback, opening an older schema that has no migration drops and
         * recreates every table, which loses the imported feed and the saved journeys.
         */
        fun build(context: Context): NextBusDatabase =
            Room.databaseBuilder(context, NextBusDatabase::class.java, "nextbus.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
