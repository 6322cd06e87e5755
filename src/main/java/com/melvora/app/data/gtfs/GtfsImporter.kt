/*
 * Reads a zipped GTFS feed one entry at a time and sends each recognized file, matched by its base
 * name, to its own importer. Each importer parses CSV rows with CsvReader and inserts entity lists
 * through GtfsDao in fixed-size batches. import opens one Room transaction, wipes the GTFS tables
 * with clearAll, and then walks the archive, so the clears and all inserts commit or roll back
 * together. Every importer reads the header row first and looks columns up by name, so column
 * order does not matter. A missing column yields an empty string or a default value.
 */
package com.melvora.app.data.gtfs

import androidx.room.withTransaction
import com.melvora.app.data.db.CalendarDateEntity
import com.melvora.app.data.db.CalendarEntity
import com.melvora.app.data.db.GtfsDao
import com.melvora.app.data.db.NextBusDatabase
import com.melvora.app.data.db.RouteEntity
import com.melvora.app.data.db.StopEntity
import com.melvora.app.data.db.StopTimeEntity
import com.melvora.app.data.db.TripEntity
import com.melvora.app.util.TimeUtils
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Streams a GTFS zip archive into the local database.
 *
 * Files are processed one at a time in the order they appear in the archive.
 * Large inserts are flushed in batches so we never hold millions of rows
 * in memory.
 */
class GtfsImporter(private val database: NextBusDatabase) {

    /**
     * This getter calls database.gtfsDao() on every access rather than storing the result.
     */
    private val dao get() = database.gtfsDao()

    /**
     * Imports the zipped GTFS feed from [input].
     *
     * All existing GTFS rows are cleared first within a single transaction so a
     * partial failure does not leave a half-imported dataset in place.
     *
     * @param input  the raw zip byte stream.
     * @param onProgress callback reporting coarse progress messages.
     */
    suspend fun import(
        input: InputStream,
        onProgress: (String) -> Unit = {},
    ) {
        // Every importer reads from this same stream, so each one must finish with its entry
        // before nextEntry is called.
        val zip = ZipInputStream(input.buffered())
        database.withTransaction {
            // Because the clearing runs inside the transaction, a failure later in the import also
            // restores the old rows, not just removes the new ones.
            clearAll()
            var entry = zip.nextEntry
            while (entry != null) {
                // Matching only the text after the last slash lets nested entries such as
                // "feed/stops.txt" match "stops.txt".
                when (entry.name.substringAfterLast('/')) {
                    "stops.txt" -> {
                        importStops(zip)
                        // The message is sent only after importStops returns, so it follows the
                        // load rather than preceding it.
                        onProgress("Loading stops…")
                    }
                    "routes.txt" -> {
                        importRoutes(zip)
                        onProgress("Loading routes…")
                    }
                    "trips.txt" -> {
                        importTrips(zip)
                        onProgress("Loading trips…")
                    }
                    "calendar.txt" -> importCalendar(zip)
                    "calendar_dates.txt" -> importCalendarDates(zip)
                    "stop_times.txt" -> {
                        importStopTimes(zip)
                        onProgress("Loading stop times…")
                    }
                    else -> Unit // ignore optional/unknown files (shapes.txt, fares.txt, ...)
                }
                // closeEntry skips any unread bytes of the current entry, so nextEntry starts at
                // the next header. Ignored entries rely on this to be skipped.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    private suspend fun clearAll() {
        dao.clearStopTimes()
        dao.clearStops()
        dao.clearRoutes()
        dao.clearTrips()
        dao.clearCalendar()
        dao.clearCalendarDates()
    }

    /**
     * Returns "" when the column is absent from the header (null index) or the row is shorter than
     * expected. For example, asking a 3-value row for index 5 gives "".
     */
    private fun field(row: List<String>, i: Int?): String =
        if (i == null || i !in row.indices) "" else row[i]

    /**
     * The value is trimmed before parsing, so " 2 " gives 2, while a blank or non-numeric cell
     * gives default.
     */
    private fun intField(row: List<String>, i: Int?, default: Int = 0): Int =
        field(row, i).trim().toIntOrNull() ?: default

    /**
     * The first record is taken as the header. A duplicate column name keeps its last position
     * because toMap overwrites earlier pairs. An empty entry gives an empty map, so every later
     * lookup is null and field returns "".
     */
    private fun headerIndex(reader: CsvReader): Map<String, Int> =
        reader.readRecord()?.mapIndexed { idx, name -> name to idx }?.toMap() ?: emptyMap()

    // --- Individual table importers ----------------------------------------

    private suspend fun importStops(zip: ZipInputStream) {
        // ZipInputStream reports end of stream at the entry boundary, so this reader sees only the
        // stops.txt bytes.
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        val buffer = ArrayList<StopEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val id = field(row, idx["stop_id"])
            // Rows without a stop_id are dropped. Unparsable coordinates become 0.0.
            if (id.isBlank()) continue
            buffer.add(
                StopEntity(
                    stopId = id,
                    name = field(row, idx["stop_name"]),
                    lat = field(row, idx["stop_lat"]).toDoubleOrNull() ?: 0.0,
                    lon = field(row, idx["stop_lon"]).toDoubleOrNull() ?: 0.0,
                )
            )
            // Flushing at BATCH rows bounds memory. For example, 12,000 stops become inserts of
            // 5,000, then 5,000, then 2,000 from the final flush.
            if (buffer.size >= BATCH) {
                dao.insertStops(buffer)
                buffer.clear()
            }
        }
        // This writes the last partial batch. Without it, up to BATCH - 1 trailing rows would be
        // lost.
        if (buffer.isNotEmpty()) dao.insertStops(buffer)
    }

    private suspend fun importRoutes(zip: ZipInputStream) {
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        val buffer = ArrayList<RouteEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val id = field(row, idx["route_id"])
            if (id.isBlank()) continue
            // route_type falls back to 3 when it is blank or unparsable.
            buffer.add(
                RouteEntity(
                    routeId = id,
                    agencyId = field(row, idx["agency_id"]),
                    shortName = field(row, idx["route_short_name"]),
                    longName = field(row, idx["route_long_name"]),
                    type = intField(row, idx["route_type"], 3),
                )
            )
            // Routes flush every 2,000 rows instead of BATCH.
            if (buffer.size >= 2_000) {
                dao.insertRoutes(buffer)
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) dao.insertRoutes(buffer)
    }

    private suspend fun importTrips(zip: ZipInputStream) {
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        val buffer = ArrayList<TripEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val id = field(row, idx["trip_id"])
            if (id.isBlank()) continue
            // direction_id falls back to 0 when it is missing or not an integer.
            buffer.add(
                TripEntity(
                    tripId = id,
                    routeId = field(row, idx["route_id"]),
                    serviceId = field(row, idx["service_id"]),
                    headsign = field(row, idx["trip_headsign"]),
                    directionId = intField(row, idx["direction_id"], 0),
                )
            )
            if (buffer.size >= BATCH) {
                dao.insertTrips(buffer)
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) dao.insertTrips(buffer)
    }

    private suspend fun importCalendar(zip: ZipInputStream) {
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        // A day counts as active only when its cell is exactly "1", with no trimming. So "0", "",
        // and " 1" all give false.
        val flag = { row: List<String>, name: String -> field(row, idx[name]) == "1" }
        val buffer = ArrayList<CalendarEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val id = field(row, idx["service_id"])
            if (id.isBlank()) continue
            // start_date and end_date are stored as the raw strings from the file.
            buffer.add(
                CalendarEntity(
                    serviceId = id,
                    monday = flag(row, "monday"),
                    tuesday = flag(row, "tuesday"),
                    wednesday = flag(row, "wednesday"),
                    thursday = flag(row, "thursday"),
                    friday = flag(row, "friday"),
                    saturday = flag(row, "saturday"),
                    sunday = flag(row, "sunday"),
                    startDate = field(row, idx["start_date"]),
                    endDate = field(row, idx["end_date"]),
                )
            )
            if (buffer.size >= BATCH) {
                dao.insertCalendars(buffer)
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) dao.insertCalendars(buffer)
    }

    private suspend fun importCalendarDates(zip: ZipInputStream) {
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        val buffer = ArrayList<CalendarDateEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val id = field(row, idx["service_id"])
            val date = field(row, idx["date"])
            // A calendar date row is kept only when it has both a service_id and a date.
            if (id.isBlank() || date.isBlank()) continue
            // exception_type falls back to 1 when it is blank or unparsable.
            buffer.add(
                CalendarDateEntity(
                    serviceId = id,
                    date = date,
                    exceptionType = intField(row, idx["exception_type"], 1),
                )
            )
            if (buffer.size >= BATCH) {
                dao.insertCalendarDates(buffer)
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) dao.insertCalendarDates(buffer)
    }

    private suspend fun importStopTimes(zip: ZipInputStream) {
        val reader = CsvReader(zip)
        val idx = headerIndex(reader)
        val buffer = ArrayList<StopTimeEntity>()
        while (true) {
            val row = reader.readRecord() ?: break
            val tripId = field(row, idx["trip_id"])
            if (tripId.isBlank()) continue
            // Arrival and departure times are converted to seconds with
            // TimeUtils.gtfsTimeToSeconds. stop_sequence falls back to 0 when missing.
            buffer.add(
                StopTimeEntity(
                    tripId = tripId,
                    arrivalTime = TimeUtils.gtfsTimeToSeconds(field(row, idx["arrival_time"])),
                    departureTime = TimeUtils.gtfsTimeToSeconds(field(row, idx["departure_time"])),
                    stopId = field(row, idx["stop_id"]),
                    stopSequence = intField(row, idx["stop_sequence"], 0),
                )
            )
            // Stop times flush every 20,000 rows instead of BATCH, so each insert covers four
            // times as many rows.
            if (buffer.size >= 20_000) {
                dao.insertStopTimes(buffer)
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) dao.insertStopTimes(buffer)
    }

    private companion object {
        /**
         * The batch size shared by the stops, trips, calendar, and calendar-date importers.
         */
        const val BATCH = 5_000
    }
}
