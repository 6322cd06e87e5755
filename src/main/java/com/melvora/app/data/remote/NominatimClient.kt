package com.melvora.app.data.remote

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Address search against Nominatim's search endpoint, limited to the Oxford area. A failed
 * request gives an empty list or null, never a throw.
 */
class NominatimClient(private val baseUrl: String) {

    /** Up to [limit] matches for [query], best first. */
    suspend fun suggest(query: String, limit: Int): List<NominatimResult> = withContext(Dispatchers.IO) {
        runCatching { search(query, limit) }.getOrDefault(emptyList())
    }

    /** The best match for [query], or null. */
    suspend fun geocode(query: String): NominatimResult? = suggest(query, 1).firstOrNull()

    private fun search(query: String, limit: Int): List<NominatimResult> {
        val url = "${baseUrl.trimEnd('/')}/search?q=${URLEncoder.encode(query, "UTF-8")}" +
            "&format=jsonv2&limit=$limit&viewbox=$OXFORD_VIEWBOX&bounded=1&countrycodes=gb"
        val array = httpGet(url) { JSONArray(it.bufferedReader().readText()) } ?: return emptyList()
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            NominatimResult(o.getString("display_name"), o.getString("lat"), o.getString("lon"))
        }
    }

    private companion object {
        // West, north, east, south edges around Oxford, Kidlington and Blackbird Leys.
        const val OXFORD_VIEWBOX = "-1.40,51.86,-1.10,51.68"
    }
}
