package com.melvora.app.ui.screens.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvora.app.ui.components.AddressAutocompleteField

/**
 * First setup of home and work, prefilled with the saved addresses. AppRoot moves on to the main
 * screen by itself once the journeys are saved.
 */
@Composable
fun SetupScreen(
    initialHome: String,
    initialWork: String,
    viewModel: SetupViewModel = viewModel(factory = SetupViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(initialHome, initialWork) { viewModel.prefill(initialHome, initialWork) }
    val busy = state.phase == SetupPhase.IMPORTING || state.phase == SetupPhase.DETECTING

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Set up your commute", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        Text(
            "Enter your home and work in Oxford to find the buses between them.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AddressAutocompleteField(
            value = state.home,
            onValueChange = viewModel::onHomeChange,
            suggestions = state.homeSuggestions,
            isSearching = state.homeSearching,
            selected = state.selectedHome,
            onSelect = viewModel::onHomeSelect,
            label = "Home",
            placeholder = "Street, postcode or place",
            enabled = !busy,
        )
        AddressAutocompleteField(
            value = state.work,
            onValueChange = viewModel::onWorkChange,
            suggestions = state.workSuggestions,
            isSearching = state.workSearching,
            selected = state.selectedWork,
            onSelect = viewModel::onWorkSelect,
            label = "Work",
            placeholder = "Street, postcode or place",
            enabled = !busy,
        )
        Button(onClick = viewModel::start, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "Setting up…" else "Find my buses")
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (state.progress.isNotBlank()) {
            Text(state.progress, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
    }
}
