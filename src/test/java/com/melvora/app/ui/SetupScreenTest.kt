/*
 * Goes through first setup in MainActivity. Picking both addresses from the local geocoder's
 * suggestions and tapping "Find my buses" must import the feed and save a TO_WORK and a TO_HOME
 * journey. A blank Work field must show an error and leave both the stop table and the journeys
 * empty. With NAME_ASCENDING, "blankField…" sorts before "pickedAddresses…", because 'b' comes
 * before 'p'.
 */
package com.melvora.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import com.melvora.app.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/**
 * First setup through the real app, its geocoder answered by a local server. The saved addresses
 * outlive a test (the DataStore lives for the whole sandbox), so the blank-field case runs first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SetupScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads the container of the Application current for the test.
     */
    private val container get() = ApplicationProvider.getApplicationContext<NextBusApp>().container

    @Test
    fun pickedAddressesImportTheFeedAndSaveBothJourneys() {
        // pick types a partial query and taps the first suggestion containing the full name.
        compose.pick("Home", "Kidlington", KIDLINGTON.first)
        compose.pick("Work", "Blackbird", BLACKBIRD_LEYS.first)
        compose.onNodeWithText("Find my buses").performClick()
        // The import of the bundled feed starts with this click, so the board may take a while to
        // appear.
        compose.waitForText("Next departures")
        val journeys = runBlocking { container.journeys.currentJourneys() }
        // One setup must save both directions.
        assertEquals(setOf(Direction.TO_WORK, Direction.TO_HOME), journeys.map { it.direction }.toSet())
        val toWork = journeys.first { it.direction == Direction.TO_WORK }
        // The label is the chosen suggestion's display name, not the typed "Kidlington".
        assertEquals(KIDLINGTON.first, toWork.originLabel)
        assertEquals("Queen Street", toWork.transferStopName)
    }

    @Test
    fun blankFieldGivesErrorAndPlansNothing() {
        // Only Home is filled; Work stays blank.
        compose.onNode(hasSetTextAction() and hasText("Home")).performTextReplacement("Summertown")
        compose.onNodeWithText("Find my buses").performClick()
        compose.onNodeWithText("Enter both addresses.").assertExists()
        runBlocking {
            // Zero stops shows the click started no import. This relies on the test running first
            // in a sandbox with no stops yet.
            assertEquals(0, container.database.gtfsDao().stopCount())
            assertEquals(emptyList<Any>(), container.journeys.currentJourneys())
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtLocalServices() = useLocalServices()
    }
}
