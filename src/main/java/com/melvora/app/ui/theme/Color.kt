/*
 * Defines the app palette as opaque Compose colors (0xAARRGGBB with alpha FF), in matching light
 * and dark sets plus a hero color; Theme.kt builds its Material color schemes from some of them.
 */
package com.melvora.app.ui.theme

import androidx.compose.ui.graphics.Color

// Light
val AccentLight = Color(0xFF3B5BFF)
/**
 * Soft variants fill primaryContainer, with the base accent as text on top.
 */
val AccentSoftLight = Color(0xFFE9EDFF)
val BgLight = Color(0xFFF4F6FB)
val CardLight = Color(0xFFFFFFFF)
val TextLight = Color(0xFF151A2D)
val TextDimLight = Color(0xFF6B7280)
val BorderLight = Color(0xFFE5E9F2)
val GreenLight = Color(0xFF16A34A)
val GreenSoftLight = Color(0xFFE7F7EC)
val AmberLight = Color(0xFFD97706)
val AmberSoftLight = Color(0xFFFDF3E0)
val RedLight = Color(0xFFDC2626)
val RedSoftLight = Color(0xFFFDEAEA)

// Dark
val AccentDark = Color(0xFF6F8BFF)
/**
 * Here the soft variant is a dark tint, so the same container role suits dark backgrounds.
 */
val AccentSoftDark = Color(0xFF232A4D)
val BgDark = Color(0xFF0F1220)
val CardDark = Color(0xFF1A1F33)
val TextDark = Color(0xFFEEF0F8)
val TextDimDark = Color(0xFF8B93A9)
val BorderDark = Color(0xFF2A3047)
val GreenDark = Color(0xFF34D17B)
val GreenSoftDark = Color(0xFF123022)
val AmberDark = Color(0xFFF5B04C)
val AmberSoftDark = Color(0xFF33270F)
val RedDark = Color(0xFFFF6B6B)
val RedSoftDark = Color(0xFF3A1B1E)

// Hero
val HeroEnd = Color(0xFF7C4DFF)
