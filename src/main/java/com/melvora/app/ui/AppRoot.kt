package com.melvora.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvora.app.ui.screens.main.MainScreen
import com.melvora.app.ui.screens.setup.SetupScreen

/**
 * Routes between the setup flow and the main journey view based on whether
 * any journeys exist.
 */
@Composable
fun AppRoot(
    viewModel: AppViewModel = viewModel(factory = AppViewModel.Factory),
) {
    val journeys by viewModel.journeys.collectAsStateWithLifecycle()
    val addresses by viewModel.addresses.collectAsStateWithLifecycle()

    // Journeys start as an empty list, so setup shows until the store's first emission, and again
    // whenever the list becomes empty.
    if (journeys.isNotEmpty()) {
        MainScreen()
    } else {
        // No journeys yet: show setup, prefilled with the saved home/work addresses.
        SetupScreen(addresses.home, addresses.work)
    }
}
