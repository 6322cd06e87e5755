/*
 * Holds the setup screen's state: typed home and work text, the current phase, progress and error
 * text, autocomplete suggestions with their searching flags, and any picked suggestions.
 */
package com.melvora.app.ui.screens.setup

import com.melvora.app.data.remote.NominatimResult

/**
 * Every field has a default, so SetupUiState() is the empty start; as a data class of vals it
 * changes only by copy.
 */
data class SetupUiState(
    val home: String = "",
    val work: String = "",
    val phase: SetupPhase = SetupPhase.IDLE,
    val progress: String = "",
    val error: String? = null,
    // autocomplete
    val homeSuggestions: List<NominatimResult> = emptyList(),
    val workSuggestions: List<NominatimResult> = emptyList(),
    val homeSearching: Boolean = false,
    val workSearching: Boolean = false,
    // selected results from autocomplete (if user picked a suggestion)
    val selectedHome: NominatimResult? = null,
    val selectedWork: NominatimResult? = null,
)
