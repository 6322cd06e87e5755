package com.melvora.app.data.remote

/**
 * One Nominatim search hit. lat and lon stay the text the service sends; callers parse them.
 * The field names follow the service's JSON keys.
 */
@Suppress("PropertyName")
data class NominatimResult(
    val display_name: String,
    val lat: String,
    val lon: String,
)
