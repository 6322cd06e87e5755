package com.melvora.app.data.gtfs

import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads GTFS CSV records one at a time from the open zip entry. Quoted fields may hold commas,
 * doubled quotes and line breaks; lines end in LF or CRLF; a leading UTF-8 byte-order mark is
 * dropped. The stream is never closed here, so the zip stays open for its next entry.
 */
class CsvReader(input: InputStream) {
    private val reader = InputStreamReader(input, Charsets.UTF_8).buffered()
    private var first = true

    /** The next record's fields, or null at the end of the entry. */
    fun readRecord(): List<String>? {
        var c = reader.read()
        if (first) {
            first = false
            if (c == '\uFEFF'.code) c = reader.read()
        }
        if (c == -1) return null
        val fields = ArrayList<String>()
        val sb = StringBuilder()
        var quoted = false
        while (true) {
            when {
                c == -1 -> break
                quoted && c == '"'.code -> {
                    // A doubled quote inside a quoted field stands for one quote.
                    val next = reader.read()
                    if (next == '"'.code) sb.append('"') else { quoted = false; c = next; continue }
                }
                quoted -> sb.append(c.toChar())
                c == '"'.code -> quoted = true
                c == ','.code -> { fields += sb.toString(); sb.setLength(0) }
                c == '\n'.code -> break
                c != '\r'.code -> sb.append(c.toChar())
            }
            c = reader.read()
        }
        fields += sb.toString()
        return fields
    }
}
