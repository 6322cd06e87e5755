/*
 * Holds the state for the main screen: a departure board for the saved journey that matches the
 * chosen direction, plus an editor for the home and work addresses. Departures are reloaded when
 * the journey list changes, when the direction changes and every 30 seconds, and a separate clock
 * ticks every second. Every reload goes through refresh(), which shares one job so that only the
 * newest reload can write its result. Editor text changes feed per-field query flows, and
 * debounced collectors read those flows to fetch place suggestions. saveAddresses picks a
 * suggestion automatically where it can, then saves by coordinates or falls back to plain text.
 */
package com.melvora.app.ui.screens.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melvora.app.NextBusApp
import com.melvora.app.data.remote.NominatimResult
import com.melvora.app.data.settings.Addresses
import com.melvora.app.di.AppContainer
import com.melvora.app.domain.Departure
import com.melvora.app.domain.Direction
import com.melvora.app.domain.Journey
import com.melvora.app.util.TimeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

class MainViewModel(private val container: AppContainer) : ViewModel() {

    companion object {
        private const val debounceMs = 300L
        private const val refreshMs = 30_000L
        private const val clockTickMs = 1_000L

        /**
         * Reads the Application from the creation extras and casts it to NextBusApp, so creating
         * the ViewModel under any other Application class throws.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = this[APPLICATION_KEY] as NextBusApp
                MainViewModel(app.container)
            }
        }
    }

    // ─── Route/departure board state ──────────────────────────────────────

    private val _direction = MutableStateFlow(Direction.TO_WORK)
    val direction: StateFlow<Direction> = _direction.asStateFlow()

    private val _journeys = MutableStateFlow<List<Journey>>(emptyList())
    val journeys: StateFlow<List<Journey>> = _journeys.asStateFlow()

    private val _departures = MutableStateFlow<List<Departure>>(emptyList())
    val departures: StateFlow<List<Departure>> = _departures.asStateFlow()

    /**
     * Seeded at construction so the UI has a time before the first tick runs.
     */
    private val _nowSec = MutableStateFlow(nowSec())
    val nowSec: StateFlow<Int> = _nowSec.asStateFlow()

    // ─── Address editor state ─────────────────────────────────────────────

    val addresses: StateFlow<Addresses> = container.settings.addresses
        .stateIn(viewModelScope, SharingStarted.Eagerly, Addresses())

    /**
     * While true, the addresses collector in init leaves the editor fields alone.
     */
    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _editError = MutableStateFlow<String?>(null)
    val editError: StateFlow<String?> = _editError.asStateFlow()

    /**
     * Raw field text as typed, not trimmed; it may differ from the selected suggestion's
     * display_name.
     */
    private val _home = MutableStateFlow("")
    val home: StateFlow<String> = _home.asStateFlow()

    private val _work = MutableStateFlow("")
    val work: StateFlow<String> = _work.asStateFlow()

    private val _homeSuggestions = MutableStateFlow<List<NominatimResult>>(emptyList())
    val homeSuggestions: StateFlow<List<NominatimResult>> = _homeSuggestions.asStateFlow()

    private val _workSuggestions = MutableStateFlow<List<NominatimResult>>(emptyList())
    val workSuggestions: StateFlow<List<NominatimResult>> = _workSuggestions.asStateFlow()

    private val _homeSearching = MutableStateFlow(false)
    val homeSearching: StateFlow<Boolean> = _homeSearching.asStateFlow()

    private val _workSearching = MutableStateFlow(false)
    val workSearching: StateFlow<Boolean> = _workSearching.asStateFlow()

    /**
     * Last suggestion picked for home; it stays set only while _home equals its display_name, and
     * saveAddresses uses it to choose the coordinate path.
     */
    private val _selectedHome = MutableStateFlow<NominatimResult?>(null)
    val selectedHome: StateFlow<NominatimResult?> = _selectedHome.asStateFlow()

    private val _selectedWork = MutableStateFlow<NominatimResult?>(null)
    val selectedWork: StateFlow<NominatimResult?> = _selectedWork.asStateFlow()

    // Debounce search queries: drop stale results by only committing the latest response.
    private val homeQuery = MutableStateFlow("")
    /**
     * Each query is written in the same call as its text field, so the collectors' homeQuery.value
     * == q check compares against the newest text.
     */
    private val workQuery = MutableStateFlow("")

    init {
        // Observe journeys.
        viewModelScope.launch {
            // A StateFlow emits its current value on collect, so at startup this coroutine, the
            // direction collector and the timer all call refresh; each call cancels the one before
            // it, so only the last reload writes departures.
            container.journeys.journeys.collect { list ->
                _journeys.value = list
                refresh()
            }
        }

        // Clock tick every second.
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled as the ViewModel is cleared.
            while (isActive) {
                _nowSec.value = nowSec()
                delay(clockTickMs)
            }
        }

        // React to direction changes.
        viewModelScope.launch {
            // A StateFlow skips values equal to its current one, so only real direction changes
            // reach refresh.
            _direction.collect { refresh() }
        }

        // Background refresh timer.
        viewModelScope.launch {
            // The first pass refreshes immediately. Because refresh only launches a job, the 30 s
            // wait counts from the launch, not from when the load finishes.
            while (isActive) {
                refresh()
                delay(refreshMs)
            }
        }

        // Sync editor fields when addresses change (unless actively editing).
        viewModelScope.launch {
            // Only empty fields are filled, so text already typed is never overwritten: with home
            // "" and a stored "Main St", home becomes "Main St"; with home "Ma", it stays "Ma".
            addresses.collect { a ->
                if (!_editing.value) {
                    if (_home.value.isBlank() && !a.home.isBlank()) {
                        _home.value = a.home
                        homeQuery.value = a.home
                    }
                    if (_work.value.isBlank() && !a.work.isBlank()) {
                        _work.value = a.work
                        workQuery.value = a.work
                    }
                }
            }
        }

        // Debounced Nominatim search for home field.
        viewModelScope.launch {
            // Debounce waits for a 300 ms pause in typing, and distinctUntilChanged drops a
            // settled query equal to the last one. A query under two characters after trimming,
            // such as "a ", clears the suggestions without a search.
            homeQuery
                .debounce(debounceMs)
                .distinctUntilChanged()
                .collect { q ->
                    if (q.trim().length < 2) {
                        _homeSuggestions.value = emptyList()
                        _homeSearching.value = false
                        return@collect
                    }
                    // Skip if this query matches the already-selected suggestion.
                    val sel = _selectedHome.value
                    // onHomeSelect writes display_name into homeQuery, and this check stops that
                    // text from starting a new search.
                    if (sel != null && sel.display_name == q) {
                        _homeSearching.value = false
                        return@collect
                    }
                    _homeSearching.value = true
                    val results = container.nominatim.suggest(q, 5)
                    // Only commit results if the query hasn't changed since we started.
                    if (homeQuery.value == q) {
                        _homeSuggestions.value = results
                        _homeSearching.value = false
                    }
                }
        }

        // Debounced Nominatim search for work field.
        viewModelScope.launch {
            // Same pipeline as the home field, applied to the work state.
            workQuery
                .debounce(debounceMs)
                .distinctUntilChanged()
                .collect { q ->
                    if (q.trim().length < 2) {
                        _workSuggestions.value = emptyList()
                        _workSearching.value = false
                        return@collect
                    }
                    val sel = _selectedWork.value
                    if (sel != null && sel.display_name == q) {
                        _workSearching.value = false
                        return@collect
                    }
                    _workSearching.value = true
                    val results = container.nominatim.suggest(q, 5)
                    if (workQuery.value == q) {
                        _workSuggestions.value = results
                        _workSearching.value = false
                    }
                }
        }
    }

    // ─── Route/departure board ────────────────────────────────────────────

    val currentJourney: Journey? get() = _journeys.value.firstOrNull { it.direction == _direction.value }

    /**
     * The new value reaches the direction collector in init, which calls refresh.
     */
    fun setDirection(d: Direction) {
        if (_direction.value != d) {
            _direction.value = d
        }
    }

    // ─── Address editor ───────────────────────────────────────────────────

    fun openEditor() {
        // Applies the fill-only-empty-fields rule again, using the stored addresses at the moment
        // the editor opens.
        val a = addresses.value
        if (_home.value.isBlank() && !a.home.isBlank()) {
            _home.value = a.home
            homeQuery.value = a.home
        }
        if (_work.value.isBlank() && !a.work.isBlank()) {
            _work.value = a.work
            workQuery.value = a.work
        }
        _editing.value = true
        _editError.value = null
    }

    fun closeEditor() {
        // A close request is ignored while a save is running, so the editor stays open to show the
        // save's outcome or error.
        if (!_saving.value) _editing.value = false
    }

    fun onHomeChange(v: String) {
        val sel = _selectedHome.value
        // Editing the text away from the picked suggestion drops the selection, which sends
        // saveAddresses back to auto-picking or to the text path.
        if (sel != null && sel.display_name != v) _selectedHome.value = null
        _home.value = v
        _editError.value = null
        homeQuery.value = v
    }

    fun onWorkChange(v: String) {
        val sel = _selectedWork.value
        if (sel != null && sel.display_name != v) _selectedWork.value = null
        _work.value = v
        _editError.value = null
        workQuery.value = v
    }

    fun onHomeSelect(result: NominatimResult) {
        // Writing display_name into homeQuery triggers the debounced collector, which then skips
        // the search because it matches _selectedHome.
        _home.value = result.display_name
        _selectedHome.value = result
        _homeSuggestions.value = emptyList()
        _editError.value = null
        homeQuery.value = result.display_name
    }

    fun onWorkSelect(result: NominatimResult) {
        _work.value = result.display_name
        _selectedWork.value = result
        _workSuggestions.value = emptyList()
        _editError.value = null
        workQuery.value = result.display_name
    }

    /**
     * Checks the trimmed text, then resolves one unmatched field per call by picking its first
     * suggestion and calling itself again. Example: home has typed text and suggestions, and work
     * is already selected; home takes its first suggestion, and the second call takes the
     * coordinate path.
     */
    fun saveAddresses() {
        val homeVal = _home.value.trim()
        val workVal = _work.value.trim()
        if (homeVal.isBlank() || workVal.isBlank()) {
            _editError.value = "Enter both addresses."
            return
        }

        val sh = _selectedHome.value
        val sw = _selectedWork.value
        // Compares the untrimmed text, and onHomeSelect stores display_name exactly, so a picked
        // suggestion matches.
        val needHomePick = sh == null || sh.display_name != _home.value
        val needWorkPick = sw == null || sw.display_name != _work.value

        if (needHomePick && _homeSuggestions.value.isNotEmpty()) {
            onHomeSelect(_homeSuggestions.value.first())
            // The pick makes _home equal the selection, so on the next call needHomePick is false
            // for this field.
            saveAddresses()
            return
        }
        if (needWorkPick && _workSuggestions.value.isNotEmpty()) {
            onWorkSelect(_workSuggestions.value.first())
            saveAddresses()
            return
        }

        if (needHomePick || needWorkPick) {
            // Fall back to text-only setup.
            viewModelScope.launch {
                // The text path receives the trimmed values. A non-null result is an error message
                // shown in the editor, and null closes the editor.
                _saving.value = true
                _editError.value = null
                val err = container.journeys.setupJourneys(homeVal, workVal)
                _saving.value = false
                if (err != null) {
                    _editError.value = err
                } else {
                    _editing.value = false
                }
            }
        } else {
            // Both exact suggestions selected — pass coords directly.
            val homeLat = sh!!.lat.toDoubleOrNull()
            val homeLon = sh.lon.toDoubleOrNull()
            val workLat = sw!!.lat.toDoubleOrNull()
            val workLon = sw.lon.toDoubleOrNull()
            if (listOf(homeLat, homeLon, workLat, workLon).any { it == null }) {
                _editError.value = "Could not resolve coordinates. Please pick again."
                return
            }
            viewModelScope.launch {
                _saving.value = true
                _editError.value = null
                // Passes the untrimmed field text, which equals the picked display_name.
                val err = container.journeys.setupJourneysWithCoords(
                    _home.value, homeLat!!, homeLon!!,
                    _work.value, workLat!!, workLon!!,
                )
                _saving.value = false
                if (err != null) {
                    _editError.value = err
                } else {
                    _editing.value = false
                }
            }
        }
    }

    /**
     * Shared by every refresh trigger; it holds the only reload that may still write departures.
     */
    private var refreshJob: Job? = null

    private fun refresh() {
        // Each call cancels the previous one's coroutine, so a slow refresh for the other
        // direction can't land after this one. currentJourney is read when the coroutine runs, not
        // when refresh() is called.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val journey = currentJourney
            // A job cancelled while upcoming is suspended never reaches this assignment, so a
            // stale result is dropped.
            _departures.value = if (journey != null) {
                container.departures.upcoming(journey)
            } else {
                emptyList()
            }
        }
    }

    /**
     * Seconds since local midnight, for example 08:15:30 gives 8×3600 + 15×60 + 30 = 29730.
     */
    private fun nowSec(): Int = TimeUtils.secondsSinceMidnight(TimeUtils.localNow())
}
