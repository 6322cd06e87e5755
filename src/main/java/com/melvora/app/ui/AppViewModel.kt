/*
 * Exposes the container's journeys and saved addresses as StateFlows for the UI, with a factory
 * that gets the container from the application object.
 */
package com.melvora.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewModelScope
import com.melvora.app.NextBusApp
import com.melvora.app.data.settings.Addresses
import com.melvora.app.di.AppContainer
import com.melvora.app.domain.Journey
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AppViewModel(container: AppContainer) : ViewModel() {

    /**
     * Eagerly starts collecting as soon as the view model is created and keeps it running until
     * the view model is cleared; the empty list is the value until the first emission.
     */
    val journeys: StateFlow<List<Journey>> =
        container.journeys.journeys
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val addresses: StateFlow<Addresses> =
        container.settings.addresses
            .stateIn(viewModelScope, SharingStarted.Eagerly, Addresses())

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws ClassCastException if the application is not a NextBusApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as NextBusApp
                AppViewModel(app.container)
            }
        }
    }
}
