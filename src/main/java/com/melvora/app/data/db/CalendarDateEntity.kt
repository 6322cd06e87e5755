package com.melvora.app.data.db

import androidx.room.Entity

/** GTFS `calendar_dates.txt` — per-date service additions (1) and removals (2). */
@Entity(tableName = "calendar_dates", primaryKeys = ["serviceId", "date"])
data class CalendarDateEntity(
    val serviceId: String,
    val date: String, // YYYYMMDD from the feed
    val exceptionType: Int,       // 1 = added, 2 = removed
)
