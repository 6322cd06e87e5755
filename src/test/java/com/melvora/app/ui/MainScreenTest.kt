package com.melvora.app.ui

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
import com.melvora.app.pick
import com.melvora.app.useLocalServices
import com.melvora.app.util.TimeUtils
import com.melvora.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen of the real app, with journeys saved from the bundled feed. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = ApplicationProvider.getApplicationContext<NextBusApp>().container

    @Before
    fun saveJourneys() {
        runBlocking {
            container.journeys.ensureGtfsImported()
            container.journeys.setupJourneysWithCoords("Summertown", 51.7760, -1.2645, "Gloucester Green", 51.7537, -1.2625)
        }
        compose.waitForText("Next departures")
    }

    /** The board shows the first upcoming departure of [direction]'s journey, or says there is none. */
    private fun assertBoardShows(direction: Direction) {
        val journey = runBlocking { container.journeys.currentJourneys() }.first { it.direction == direction }
        val next = runBlocking { container.departures.upcoming(journey) }.firstOrNull()
        compose.waitForText(next?.let { TimeUtils.secondsToHm(it.departureSec) } ?: "No upcoming departures")
        next?.let { compose.onAllNodesWithText(it.headsign)[0].assertExists() }
    }

    @Test
    fun boardListsTheCurrentDirectionsDepartures() {
        compose.onNodeWithText("Summertown → Gloucester Green").assertExists()
        assertBoardShows(Direction.TO_WORK)
    }

    @Test
    fun switchingDirectionChangesJourneyAndBoard() {
        // Refreshes started before the switch may land after it, so the first board loads first.
        assertBoardShows(Direction.TO_WORK)
        compose.waitForIdle()
        compose.onNodeWithText("To home").performClick()
        compose.waitForText("Gloucester Green → Summertown")
        assertBoardShows(Direction.TO_HOME)
        compose.onAllNodesWithText("City Centre").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }

    @Test
    fun editorSavesNewAddresses() {
        compose.onNodeWithText("Edit addresses").performClick()
        compose.pick("Home", "Kidlington", KIDLINGTON.first)
        compose.pick("Work", "Blackbird", BLACKBIRD_LEYS.first)
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("${KIDLINGTON.first} → ${BLACKBIRD_LEYS.first}")
        compose.onNodeWithText("Save").assertDoesNotExist()
        val toWork = runBlocking { container.journeys.currentJourneys() }.first { it.direction == Direction.TO_WORK }
        assertEquals("Queen Street", toWork.transferStopName)
    }

    @Test
    fun editorShowsErrorForABlankField() {
        compose.onNodeWithText("Edit addresses").performClick()
        compose.onNode(hasSetTextAction() and hasText("Work")).performTextReplacement(" ")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter both addresses.").assertExists()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtLocalServices() = useLocalServices()
    }
}
