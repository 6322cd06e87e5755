/*
 * Lists a journey's next departures by matching timetable rows for its boarding and alighting
 * stops against the services running today and yesterday. upcoming resolves the journey's routes
 * to service ids and asks activeServices for each of the two days. activeServices starts from the
 * weekly calendar checked by operatesOn, then applies date exceptions. Each trip row is assigned a
 * service day, kept only if that service runs and the trip is still to come, shifted by any live
 * delay, then sorted and truncated.
 */
package com.melvora.app.data.repo

import com.melvora.app.data.db.CalendarEntity
import com.melvora.app.data.db.GtfsDao
import com.melvora.app.domain.Departure
import com.melvora.app.domain.Journey
import com.melvora.app.domain.LiveStatus
import com.melvora.app.util.TimeUtils
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Computes upcoming departures for a journey. Departure times come from the static
 * timetable (calendar/calendar_dates select which services run on a day); live
 * delays are applied on top when available.
 */
class DeparturesRepository(
    private val dao: GtfsDao,
    private val liveClient: LiveClient,
) {
    /**
     * Returns an empty list before any timetable or live lookup when the journey has no routes or
     * those routes have no services. limit goes to take, so it must not be negative.
     */
    suspend fun upcoming(journey: Journey, now: LocalDateTime = TimeUtils.localNow(), limit: Int = 8): List<Departure> {
        val routeIds = journey.legRouteIds
        if (routeIds.isEmpty()) return emptyList()
        val serviceIds = dao.serviceIdsForRoutes(routeIds)
        if (serviceIds.isEmpty()) return emptyList()

        val today = now.toLocalDate()
        val activeToday = activeServices(serviceIds, today)
        // Yesterday's set is needed because trips listed after 24:00 on yesterday's service run
        // early this morning.
        val activeYesterday = activeServices(serviceIds, today.minusDays(1))

        val rows = dao.tripsBetween(journey.boardStopId, journey.alightStopId, routeIds)
        val nowSec = TimeUtils.secondsSinceMidnight(now)
        val delays = liveClient.fetchDelays(now)

        val out = ArrayList<Departure>()
        for (row in rows) {
            // A time past 24:00 belongs to yesterday's service while that trip is still to come,
            // and otherwise to today's, after tonight's midnight. For example, 90_000 becomes
            // 3_600 (01:00 today) on yesterday's service, or stays 90_000 on today's.
            val late = row.departureSec >= 86_400 && row.serviceId in activeYesterday && row.departureSec - 86_400 >= nowSec
            val (depSec, serviceDay) = if (late) row.departureSec - 86_400 to today.minusDays(1)
            else row.departureSec to today
            // Rows under 86_400, and rows past 86_400 that are not late, are checked against
            // today's set.
            val active = if (serviceDay == today) activeToday else activeYesterday
            if (row.serviceId !in active) continue
            // This compares the scheduled time before any delay is added, so a departure already
            // due by the timetable is dropped even if it is running late.
            if (depSec < nowSec) continue
            // A trip missing from the delay map is reported as SCHEDULED with zero delay.
            val delaySec = delays[row.tripId]
            val status = if (delaySec != null) LiveStatus.LIVE else LiveStatus.SCHEDULED
            val delay = delaySec ?: 0
            // Departure and arrival get the same delay, and a late row's arrival moves back a day
            // with it, e.g. 91_800 becomes 5_400.
            out += Departure(
                tripId = row.tripId,
                routeShortName = row.shortName,
                headsign = row.headsign,
                departureSec = depSec + delay,
                arrivalSec = (row.arrivalSec - if (late) 86_400 else 0) + delay,
                status = status,
                delaySec = delay,
            )
        }
        // Sorting uses the delayed time, so a late trip can fall behind later scheduled ones
        // before the first limit are kept.
        return out.sortedBy { it.departureSec }.take(limit)
    }

    private suspend fun activeServices(serviceIds: List<String>, date: LocalDate): Set<String> {
        val ds = TimeUtils.dateString(date)
        val calendars = dao.calendarsFor(serviceIds).associateBy { it.serviceId }
        val exceptions = dao.calendarDatesFor(serviceIds)
        val active = LinkedHashSet<String>()
        for (sid in serviceIds) {
            val cal = calendars[sid]
            // A service with no calendar row starts as not running and can only be switched on by
            // an exception.
            var runs = cal?.let { operatesOn(it, date) } ?: false
            // Every exception matching this service and date is applied in list order, so the last
            // one wins: type 1 turns the service on and any other type turns it off.
            for (ex in exceptions) {
                if (ex.serviceId != sid || ex.date != ds) continue
                runs = ex.exceptionType == 1
            }
            if (runs) active += sid
        }
        return active
    }

    private fun operatesOn(cal: CalendarEntity, date: LocalDate): Boolean {
        // A start or end date that fails to parse means this calendar never applies.
        val start = TimeUtils.parseDate(cal.startDate) ?: return false
        val end = TimeUtils.parseDate(cal.endDate) ?: return false
        // Both ends of the date range are inclusive.
        if (date < start || date > end) return false
        return when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> cal.monday
            DayOfWeek.TUESDAY -> cal.tuesday
            DayOfWeek.WEDNESDAY -> cal.wednesday
            DayOfWeek.THURSDAY -> cal.thursday
            DayOfWeek.FRIDAY -> cal.friday
            DayOfWeek.SATURDAY -> cal.saturday
            DayOfWeek.SUNDAY -> cal.sunday
        }
    }
}
