/*
 * Runs NominatimClient against localServer on a loopback port. One test records the query string
 * the client sends and checks the parsed results. The other checks that an HTTP 500 gives suggest
 * an empty list and a closed port gives geocode null.
 */
package com.melvora.app.data.remote

import com.melvora.app.localServer
import com.melvora.app.nominatimJson
import com.melvora.app.url
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 4: NominatimClient against a local stand-in for the geocoder. */
class GeocoderTest {
    @Test
    fun suggestParsesResultsAndAsksWithinOxford() = runBlocking {
        // The handler stores the raw query here, and the test reads it only after suggest has
        // returned.
        var query = ""
        val server = localServer {
            query = it.requestURI.query
            200 to nominatimJson(Triple("Carfax, Oxford", 51.7519, -1.2578), Triple("Carfax Tower", 51.752, -1.258))
        }
        // Stopping in finally frees the port even when suggest throws.
        val results = try { NominatimClient(server.url).suggest("Carfax Oxford", 2) } finally { server.stop(0) }
        assertEquals(
            listOf(NominatimResult("Carfax, Oxford", "51.7519", "-1.2578"), NominatimResult("Carfax Tower", "51.752", "-1.258")),
            results,
        )
        // Each required parameter is checked in the split list, so their order and any extra
        // parameters don't matter; the full query is the failure message.
        for (part in listOf("q=Carfax+Oxford", "limit=2", "viewbox=-1.40,51.86,-1.10,51.68", "bounded=1")) {
            assertTrue(query, part in query.split('&'))
        }
    }

    @Test
    fun aFailingServerGivesNoResults() = runBlocking {
        val server = localServer { 500 to nominatimJson(Triple("Carfax", 51.75, -1.26)) }
        val url = server.url
        assertEquals(emptyList<NominatimResult>(), NominatimClient(url).suggest("Carfax", 5))
        // After stop, url points at a port nothing answers on.
        server.stop(0)
        // Nothing listens on the port any more.
        assertNull(NominatimClient(url).geocode("Carfax"))
    }
}
