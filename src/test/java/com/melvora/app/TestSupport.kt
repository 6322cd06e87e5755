package com.melvora.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/** A server on a free local port that answers every request with [handler]'s status and body. */
fun localServer(handler: (HttpExchange) -> Pair<Int, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each request on its own thread, so a held answer holds up no other.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val (code, body) = handler(ex)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

/** A zip holding each (name, text) pair as a file. */
fun zipOf(vararg files: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

/** Nominatim's JSON for (display_name, lat, lon) places. */
fun nominatimJson(vararg places: Triple<String, Double, Double>): ByteArray =
    places.joinToString(",", "[", "]") { (name, lat, lon) ->
        """{"place_id":1,"display_name":"$name","lat":"$lat","lon":"$lon"}"""
    }.toByteArray()

/** A geocoder that answers each search with the [places] whose name holds the query. */
fun geocoderOf(vararg places: Triple<String, Double, Double>): HttpServer = localServer { ex ->
    val q = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("q=").substringBefore('&'), "UTF-8")
    200 to nominatimJson(*places.filter { it.first.contains(q.trim(), ignoreCase = true) }.toTypedArray())
}

val KIDLINGTON = Triple("Kidlington, Cherwell, Oxfordshire", 51.8228, -1.2880)
val BLACKBIRD_LEYS = Triple("Blackbird Leys, Oxford, Oxfordshire", 51.7150, -1.2012)

/**
 * Points the app at a local geocoder that knows Kidlington and Blackbird Leys, and at no live feed.
 * AppContainer reads these when the Application is created, so call it from a @BeforeClass.
 */
fun useLocalServices() {
    System.setProperty("nextbus.nominatim.url", geocoderOf(KIDLINGTON, BLACKBIRD_LEYS).url)
    System.setProperty("nextbus.bods.url", "http://127.0.0.1:1")
}

/** Types [text] into the field labelled [label] and picks the suggestion that holds [suggestion]. */
fun ComposeTestRule.pick(label: String, text: String, suggestion: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    val item = hasText(suggestion, substring = true) and hasClickAction() and !hasSetTextAction()
    // The search is debounced on the main looper's clock, which moves only when told to.
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        onAllNodes(item).fetchSemanticsNodes().isNotEmpty()
    }
    onAllNodes(item).onFirst().performClick()
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(60_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
