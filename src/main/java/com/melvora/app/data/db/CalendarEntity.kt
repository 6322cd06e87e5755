package com.melvora.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** GTFS `calendar.txt` — regular weekly schedule per service id. */
@Entity(tableName = "calendar")
data class CalendarEntity(
    @PrimaryKey val serviceId: String,
    val monday: Boolean,
    val tuesday: Boolean,
    val wednesday: Boolean,
    val thursday: Boolean,
    val friday: Boolean,
    val saturday: Boolean,
    val sunday: Boolean,
    val startDate: String, // YYYYMMDD
    val endDate: String,   // YYYYMMDD
)
