package com.melvora.app.ui.screens.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melvora.app.NextBusApp
import com.melvora.app.data.remote.NominatimResult
import com.melvora.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the first-setup state: the two address fields with their suggestions, then the import of
 * the bundled timetable and the planning of both directions.
 */
class SetupViewModel(private val container: AppContainer) : ViewModel() {

    companion object {
        private const val debounceMs = 300L

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = this[APPLICATION_KEY] as NextBusApp
                SetupViewModel(app.container)
            }
        }
    }

    private val _state = MutableStateFlow(SetupUiState())
    val state: StateFlow<SetupUiState> = _state.asStateFlow()

    // Debounced like the main screen's editor: only the latest query's results are committed.
    private val homeQuery = MutableStateFlow("")
    private val workQuery = MutableStateFlow("")

    init {
        search(homeQuery, isHome = true)
        search(workQuery, isHome = false)
    }

    private fun search(query: MutableStateFlow<String>, isHome: Boolean) = viewModelScope.launch {
        query.debounce(debounceMs).distinctUntilChanged().collect { q ->
            val selected = if (isHome) _state.value.selectedHome else _state.value.selectedWork
            when {
                q.trim().length < 2 -> setSuggestions(isHome, emptyList(), searching = false)
                // The text is the picked suggestion itself: nothing to look up.
                selected?.display_name == q -> setSuggestions(isHome, null, searching = false)
                else -> {
                    setSuggestions(isHome, null, searching = true)
                    val results = container.nominatim.suggest(q, 5)
                    if (query.value == q) setSuggestions(isHome, results, searching = false)
                }
            }
        }
    }

    /** A null [suggestions] keeps the current list. */
    private fun setSuggestions(isHome: Boolean, suggestions: List<NominatimResult>?, searching: Boolean) =
        _state.update {
            if (isHome) it.copy(homeSuggestions = suggestions ?: it.homeSuggestions, homeSearching = searching)
            else it.copy(workSuggestions = suggestions ?: it.workSuggestions, workSearching = searching)
        }

    /** Fills blank fields with the saved addresses, never overwriting typed text. */
    fun prefill(home: String, work: String) {
        if (_state.value.home.isBlank() && home.isNotBlank()) onHomeChange(home)
        if (_state.value.work.isBlank() && work.isNotBlank()) onWorkChange(work)
    }

    fun onHomeChange(v: String) {
        // A pick is kept only while the text still equals its display_name.
        _state.update {
            it.copy(home = v, error = null, selectedHome = it.selectedHome?.takeIf { s -> s.display_name == v })
        }
        homeQuery.value = v
    }

    fun onWorkChange(v: String) {
        _state.update {
            it.copy(work = v, error = null, selectedWork = it.selectedWork?.takeIf { s -> s.display_name == v })
        }
        workQuery.value = v
    }

    fun onHomeSelect(result: NominatimResult) {
        _state.update {
            it.copy(home = result.display_name, selectedHome = result, homeSuggestions = emptyList(), error = null)
        }
        homeQuery.value = result.display_name
    }

    fun onWorkSelect(result: NominatimResult) {
        _state.update {
            it.copy(work = result.display_name, selectedWork = result, workSuggestions = emptyList(), error = null)
        }
        workQuery.value = result.display_name
    }

    /** Imports the bundled timetable, then plans both directions; errors stop at IDLE. */
    fun start() {
        val s = _state.value
        if (s.phase == SetupPhase.IMPORTING || s.phase == SetupPhase.DETECTING) return
        val home = s.home.trim()
        val work = s.work.trim()
        if (home.isBlank() || work.isBlank()) {
            _state.update { it.copy(error = "Enter both addresses.") }
            return
        }
        val onProgress = { p: String -> _state.update { it.copy(progress = p) } }
        viewModelScope.launch {
            _state.update { it.copy(phase = SetupPhase.IMPORTING, progress = "Loading the Oxford timetable…", error = null) }
            if (!container.journeys.ensureGtfsImported(onProgress)) {
                fail("Could not load the bus timetable.")
                return@launch
            }
            _state.update { it.copy(phase = SetupPhase.DETECTING) }
            val sh = s.selectedHome
            val sw = s.selectedWork
            val err = if (sh != null && sw != null) {
                // Picked suggestions carry their coordinates, so no second lookup is needed.
                val coords = listOf(sh.lat, sh.lon, sw.lat, sw.lon).map { it.toDoubleOrNull() }
                if (coords.any { it == null }) {
                    "Could not resolve coordinates. Please pick again."
                } else {
                    container.journeys.setupJourneysWithCoords(
                        s.home, coords[0]!!, coords[1]!!,
                        s.work, coords[2]!!, coords[3]!!,
                        onProgress,
                    )
                }
            } else {
                container.journeys.setupJourneys(home, work, onProgress)
            }
            if (err != null) fail(err) else _state.update { it.copy(phase = SetupPhase.DONE, progress = "Done") }
        }
    }

    private fun fail(error: String) = _state.update { it.copy(phase = SetupPhase.IDLE, progress = "", error = error) }
}
