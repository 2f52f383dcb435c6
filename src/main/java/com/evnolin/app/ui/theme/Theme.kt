/*
 * Supplies one fixed dark Material 3 color scheme and wraps the given content in MaterialTheme
 * with it; roles not set here keep the darkColorScheme defaults.
 */
package com.evnolin.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BrandGreen = Color(0xFF10B981)
private val Ink900 = Color(0xFF0A0F1C)
private val Ink800 = Color(0xFF0F1729)

/**
 * No light scheme exists, so the colors ignore the system theme setting.
 */
private val AegisColors: ColorScheme = darkColorScheme(
    primary = BrandGreen,
    onPrimary = Ink900,
    background = Ink900,
    onBackground = Color(0xFFE2E8F0),
    surface = Ink800,
    onSurface = Color(0xFFE2E8F0),
    error = Color(0xFFF87171),
)

@Composable
fun AegisTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AegisColors, content = content)
}
