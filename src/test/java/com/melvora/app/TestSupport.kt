package com.melvora.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A server on a free local port that answers every request with [handler]'s status and body. */
fun localServer(handler: (HttpExchange) -> Pair<Int, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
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
