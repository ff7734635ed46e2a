/*
 * Holds the fixed color palette that the gradient brushes and TicketTheme's light color scheme
 * read from.
 */
package com.syromex.buyer.ui.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    /**
     * Each value is one shared Color instance, unlike the brushes, which are rebuilt on every
     * read.
     */
    val Pink = Color(0xFFFF2DB8)
    val PinkLight = Color(0xFFFF7AD1)
    val Purple = Color(0xFF7C3AED)
    val PurpleDeep = Color(0xFF5B21B6)
    val Magenta = Color(0xFFAE23D8)
    val SoftBg = Color(0xFFF5F2FB)
    val Surface = Color(0xFFFFFFFF)
    val TextPrimary = Color(0xFF2A1248)
    val TextSecondary = Color(0xFF7A7190)
    val Success = Color(0xFF16A34A)
    val Danger = Color(0xFFE11D48)
}
