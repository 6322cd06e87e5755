package com.melvora.app.worker

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.melvora.app.NextBusApp
import com.melvora.app.util.TimeUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The leave-now reminder, scheduled by the app itself and run on journeys from the bundled feed. */
@RunWith(RobolectricTestRunner::class)
class LeaveNowWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<NextBusApp>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun appStartEnqueuesTheUniquePeriodicWork() {
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("leave_now_check").get()
        // WorkManager may already be running its first period.
        assertEquals(1, infos.size)
        assertTrue(infos[0].state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
    }

    /** Saves both journeys with walks that put setting off [leaveInMinutes] before each one's [bus]th next bus, from 0. */
    private fun saveJourneysLeavingIn(leaveInMinutes: Int, bus: Int = 0) = runBlocking {
        val journeys = app.container.journeys
        journeys.ensureGtfsImported()
        journeys.setupJourneysWithCoords("Summertown", 51.7760, -1.2645, "Gloucester Green", 51.7537, -1.2625)
        val dao = app.container.database.gtfsDao()
        val now = TimeUtils.localNow()
        for (journey in journeys.currentJourneys()) {
            // Just before midnight a board can be empty; the worker then skips that journey too.
            val next = app.container.departures.upcoming(journey, now, bus + 1).getOrNull(bus) ?: continue
            val minutesToBus = (next.departureSec - TimeUtils.secondsSinceMidnight(now)) / 60
            dao.upsertJourney(dao.journey(journey.direction.name)!!.copy(walkMinutes = minutesToBus - leaveInMinutes))
        }
    }

    private fun runWorker() = runBlocking {
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<LeaveNowWorker>(app).build().doWork())
    }

    private fun assertWorkerPostsLeaveNow() {
        runWorker()
        val titles = notifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE).orEmpty() }
        assertTrue(titles.toString(), titles.isNotEmpty() && titles.all { "Leave now for Bus 2" in it })
    }

    @Test
    fun postsLeaveNowWhenSettingOffIsBeforeTheNextRun() {
        // Ten minutes on: the next run, 15 minutes on, would be too late.
        saveJourneysLeavingIn(10)
        assertWorkerPostsLeaveNow()
    }

    @Test
    fun postsLeaveNowForTheFirstBusThatCanStillBeReached() {
        // The first bus leaves before the walk ends; setting off for the second is 2 minutes away.
        saveJourneysLeavingIn(2, bus = 1)
        assertWorkerPostsLeaveNow()
    }

    @Test
    fun postsNothingWhenSettingOffIsFurtherAway() {
        saveJourneysLeavingIn(20)
        runWorker()
        assertEquals(0, notifications.size)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun noLivePositions() {
            System.setProperty("nextbus.bods.url", "http://127.0.0.1:1")
        }
    }
}
