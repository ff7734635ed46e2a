/*
 * Groups the gradient brushes used for headers, buttons and card accents.
 */
package com.syromex.buyer.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object BrandBrushes {
    /**
     * Each property is a getter, so every read builds a new Brush instead of returning a stored
     * one.
     */
    val Header: Brush get() = Brush.verticalGradient(listOf(Color(0xFFFF3DB8), Color(0xFFB026FF), Color(0xFF6D28D9)))

    val Button: Brush get() = Brush.horizontalGradient(listOf(BrandColors.Pink, Color(0xFF7A2BFF)))

    val CardAccent: Brush get() = Brush.linearGradient(listOf(Color(0xFFFF5AC8), Color(0xFF8B5CF6)))
}
