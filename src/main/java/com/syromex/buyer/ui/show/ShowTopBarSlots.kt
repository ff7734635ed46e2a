/*
 * Keeps a single shared back-arrow icon lambda, exposed through @JvmField as a static field, for a
 * top bar's navigation slot.
 */
package com.syromex.buyer.ui.show

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ShowTopBarSlots {

    /**
     * Unlike the arrow in ShowDetailSlots.backButtonContent, this icon sets its own content
     * description.
     */
    @JvmField
    val backIcon: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "\u8fd4\u56de",
                tint = Color.White
            )
        }
}
