/*
 * Drives MainActivity against the bundled feed, with Summertown ↔ Gloucester Green journeys saved
 * before each test. The board is checked against the first result of
 * DeparturesRepository.upcoming, computed when the assertion runs, so the expectation holds at any
 * clock time, including when no departure is left. The companion points the geocoder at a local
 * server and the live feed at one that always answers 500. While holdNextFeed is set, that feed
 * first waits on the latch. This lets one test hold a To home refresh until after switching back.
 */
package com.melvora.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.melvora.app.BLACKBIRD_LEYS
import com.melvora.app.KIDLINGTON
import com.melvora.app.MainActivity
import com.melvora.app.NextBusApp
import com.melvora.app.domain.Direction
import com.melvora.app.localServer
import com.melvora.app.pick
import com.melvora.app.url
import com.melvora.app.useLocalServices
import com.melvora.app.util.TimeUtils
import com.melvora.app.waitForText
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen of the real app, with journeys saved from the bundled feed. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = ApplicationProvider.getApplicationContext<NextBusApp>().container

    @Before
    fun saveJourneys() {
        runBlocking {
            // The feed is imported before the journeys are set up from coordinates.
            container.journeys.ensureGtfsImported()
            container.journeys.setupJourneysWithCoords("Summertown", 51.7760, -1.2645, "Gloucester Green", 51.7537, -1.2625)
        }
        // Waits for the running screen to change from setup to the board.
        compose.waitForText("Next departures")
    }

    /** The board shows the first upcoming departure of [direction]'s journey, or says there is none. */
    private fun assertBoardShows(direction: Direction) {
        // first throws if no saved journey has this direction.
        val journey = runBlocking { container.journeys.currentJourneys() }.first { it.direction == direction }
        val next = runBlocking { container.departures.upcoming(journey) }.firstOrNull()
        compose.waitForText(next?.let { TimeUtils.secondsToHm(it.departureSec) } ?: "No upcoming departures")
        // The headsign can appear on several rows, so the first match is enough.
        next?.let { compose.onAllNodesWithText(it.headsign)[0].assertExists() }
    }

    @Test
    fun boardListsTheCurrentDirectionsDepartures() {
        compose.onNodeWithText("Summertown → Gloucester Green").assertExists()
        assertBoardShows(Direction.TO_WORK)
    }

    @Test
    fun switchingDirectionChangesJourneyAndBoard() {
        assertBoardShows(Direction.TO_WORK)
        compose.onNodeWithText("To home").performClick()
        compose.waitForText("Gloucester Green → Summertown")
        assertBoardShows(Direction.TO_HOME)
        // After the switch, the text City Centre must be gone from every node.
        compose.onAllNodesWithText("City Centre").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    @Test
    fun aLateRefreshForTheOldDirectionLeavesTheNewBoard() {
        assertBoardShows(Direction.TO_WORK)
        // Lets the refreshes started with the screen end, then holds the feed's next answer.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val release = CountDownLatch(1)
        holdNextFeed = release
        compose.onNodeWithText("To home").performClick()
        // The server handler clears holdNextFeed when it takes the latch, so null means the To
        // home refresh has reached the server and is now blocked.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle().let { holdNextFeed == null } }
        compose.onNodeWithText("To work").performClick()
        assertBoardShows(Direction.TO_WORK)
        // Lets the held request finish with its 500, after the board already shows To work.
        release.countDown()
        // The late answer for "To home" leaves the board as it is.
        runCatching { compose.waitUntil(3_000) { compose.onAllNodesWithText("Kidlington").fetchSemanticsNodes().isNotEmpty() } }
        assertEquals(0, compose.onAllNodesWithText("Kidlington").fetchSemanticsNodes().size)
    }

    @Test
    fun editorSavesNewAddresses() {
        compose.onNodeWithText("Edit addresses").performClick()
        // The suggestions come from the local geocoder set up in pointAtLocalServices.
        compose.pick("Home", "Kidlington", KIDLINGTON.first)
        compose.pick("Work", "Blackbird", BLACKBIRD_LEYS.first)
        compose.onNodeWithText("Save").performClick()
        // The title uses the full display names of the chosen suggestions, not the typed text.
        compose.waitForText("${KIDLINGTON.first} → ${BLACKBIRD_LEYS.first}")
        compose.onNodeWithText("Save").assertDoesNotExist()
        val toWork = runBlocking { container.journeys.currentJourneys() }.first { it.direction == Direction.TO_WORK }
        // Kidlington to Blackbird Leys on the bundled feed changes at Queen Street.
        assertEquals("Queen Street", toWork.transferStopName)
    }

    @Test
    fun editorShowsErrorForABlankField() {
        compose.onNodeWithText("Edit addresses").performClick()
        // A single space counts as blank.
        compose.onNode(hasSetTextAction() and hasText("Work")).performTextReplacement(" ")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter both addresses.").assertExists()
    }

    companion object {
        /** Once set, the next live-feed request waits for this latch. */
        @Volatile
        private var holdNextFeed: CountDownLatch? = null

        @JvmStatic
        @BeforeClass
        fun pointAtLocalServices() {
            // useLocalServices also sets nextbus.bods.url, so the override below must come after
            // it.
            useLocalServices()
            // A live feed with no vehicles, which answers late when a test holds it.
            System.setProperty(
                "nextbus.bods.url",
                localServer {
                    // Clearing the field before waiting means only one request is held. The
                    // 20-second bound keeps a server thread from blocking forever, and the await
                    // result is ignored.
                    holdNextFeed?.also { holdNextFeed = null }?.await(20, TimeUnit.SECONDS)
                    500 to ByteArray(0)
                }.url,
            )
        }
    }
}
