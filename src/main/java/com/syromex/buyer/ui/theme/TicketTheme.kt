/*
 * Wraps content in MaterialTheme with a light scheme mapped from BrandColors, so Material 3
 * components inside take those role colors.
 */
package com.syromex.buyer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep the lightColorScheme defaults; the scheme is built once and shared by
 * every TicketTheme call.
 */
private val BuyerColorScheme = lightColorScheme(
    primary = BrandColors.Purple,
    onPrimary = BrandColors.Surface,
    secondary = BrandColors.Pink,
    onSecondary = BrandColors.Surface,
    tertiary = BrandColors.Magenta,
    background = BrandColors.SoftBg,
    onBackground = BrandColors.TextPrimary,
    surface = BrandColors.Surface,
    onSurface = BrandColors.TextPrimary,
)

@Composable
fun TicketTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BuyerColorScheme, content = content)
}
