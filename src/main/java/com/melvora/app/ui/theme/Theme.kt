/*
 * Wraps content in MaterialTheme with a light or dark scheme built from Color.kt, dark by default
 * when the system is dark, and outside edit mode makes the status bar transparent with matching
 * icon contrast.
 */
package com.melvora.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles not named keep lightColorScheme defaults; the background also serves as surfaceVariant.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = AccentLight, onPrimary = Color.White,
    primaryContainer = AccentSoftLight, onPrimaryContainer = AccentLight,
    background = BgLight, onBackground = TextLight,
    surface = CardLight, onSurface = TextLight,
    surfaceVariant = BgLight, onSurfaceVariant = TextDimLight,
    error = RedLight,
    outline = BorderLight
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = AccentDark, onPrimary = Color.White,
    primaryContainer = AccentSoftDark, onPrimaryContainer = AccentDark,
    background = BgDark, onBackground = TextDark,
    surface = CardDark, onSurface = TextDark,
    surfaceVariant = CardDark, onSurfaceVariant = TextDimDark,
    error = RedDark,
    outline = BorderDark
)

@Composable
fun NextBusTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Edit mode skips the window work, since the cast below needs an Activity context.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the window follows darkTheme
        // changes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            // Light status bar appearance gives dark icons for light backgrounds; dark theme turns
            // it off.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
