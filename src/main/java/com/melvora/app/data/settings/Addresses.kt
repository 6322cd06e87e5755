/*
 * Holds home and work address strings, complete only when both are non-blank.
 */
package com.melvora.app.data.settings

/** Persisted saved addresses. */
data class Addresses(
    val home: String = "",
    val work: String = "",
) {
    val isComplete: Boolean get() = home.isNotBlank() && work.isNotBlank()
}
