package com.melvora.app.data.remote

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

private const val TIMEOUT_MS = 10_000

/**
 * GETs [url] and hands the body to [read]; any status but 200 gives null. Failures to connect or
 * read throw, for the callers' runCatching.
 */
internal fun <T> httpGet(url: String, read: (InputStream) -> T): T? {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // Nominatim's usage policy asks every client to name itself.
        conn.setRequestProperty("User-Agent", "NextBus-Oxford/1.0 (Android)")
        if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
        return conn.inputStream.use(read)
    } finally {
        conn.disconnect()
    }
}
