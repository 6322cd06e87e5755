/*
 * Runs periodically in the background and posts a high-priority notification when the user should
 * set off for a journey's bus. schedule enqueues the unique periodic job. Each doWork run reads
 * the journeys from the app container, asks the departures source for upcoming buses, and notifies
 * when a leave time falls within the coming 15 minutes. notifyLeaveNow makes sure the channel
 * exists before each post.
 */
package com.melvora.app.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.melvora.app.NextBusApp
import com.melvora.app.domain.Journey
import com.melvora.app.util.TimeUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that wakes periodically and notifies when it's time to leave
 * for the next bus on any of the user's journeys.
 */
class LeaveNowWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runCatching {
            val container = (applicationContext as NextBusApp).container
            val journeys = container.journeys.currentJourneys()
            // With no journeys, the run ends early with success and never reads the clock.
            if (journeys.isEmpty()) {
                return@withContext Result.success()
            }
            val now = TimeUtils.localNow()
            val nowSec = TimeUtils.secondsSinceMidnight(now)
            for (journey in journeys) {
                val departures = container.departures.upcoming(journey, now)
                // The next bus the user can still walk to; an earlier one leaves too soon.
                val next = departures.firstOrNull { it.departureSec - journey.walkMinutes * 60 >= nowSec } ?: continue
                // Seconds until the user must leave, which the filter above keeps from going
                // negative; with a departure at 30600, a 10-minute walk and now at 29520, it is
                // 30600 - 600 - 29520 = 480, so the user is notified.
                val leaveIn = next.departureSec - journey.walkMinutes * 60 - nowSec
                // Notifies when the leave time falls before the next run, 15 minutes on, so one
                // run sees each leave time.
                if (leaveIn in 0 until 900) {
                    notifyLeaveNow(journey, next.routeShortName)
                }
            }
            Result.success()
        }.getOrElse {
            Result.success() // never hard-fail; try again on the next interval
        }
    }

    private fun notifyLeaveNow(journey: Journey, route: String) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)!!
        ensureChannel(nm)
        val dest = journey.destinationLabel.ifBlank { "your destination" }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("🚌 Leave now for Bus $route")
            .setContentText("Next bus to $dest is leaving shortly.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id comes from the direction name, so a new alert for the same direction replaces the
        // earlier one, and a failed post is ignored.
        runCatching { nm.notify(journey.direction.name.hashCode(), notification) }
    }

    private fun ensureChannel(nm: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Bus reminders",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Alerts when it's time to leave for the bus" }
        // Creating a channel whose id already exists does not add a second one, so calling this
        // before each post is harmless.
        nm.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "leave_now"
        private const val WORK_NAME = "leave_now_check"

        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval and matches the 900-second
            // window in doWork.
            val req = PeriodicWorkRequestBuilder<LeaveNowWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an already enqueued job in place, so repeated calls do not restart its
            // schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
