/*
 * Names the four setup phases; SetupUiState starts at IDLE.
 */
package com.melvora.app.ui.screens.setup

enum class SetupPhase { IDLE, IMPORTING, DETECTING, DONE }
