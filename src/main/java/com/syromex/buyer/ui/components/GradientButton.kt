/*
 * The shared pill-shaped action button used by other screens.
 */
package com.syromex.buyer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.ui.theme.BrandBrushes

/**
 * Pill button on the brand gradient. While loading (or processing) it shows a spinner and takes no
 * clicks; a disabled button is dimmed. minHeight lets the button grow for two-line labels.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    loading: Boolean = false,
    isProcessing: Boolean = false,
    height: Dp = 50.dp,
    minHeight: Dp? = null,
    fontSize: TextUnit = 16.sp,
) {
    // Either flag replaces the label and blocks clicks. enabled is tracked separately, so a button
    // that is busy but still enabled is not dimmed, yet it still ignores taps.
    val busy = loading || isProcessing
    // When minHeight is given, the height parameter is ignored completely. For example, minHeight
    // = 50.dp with a two-line label produces a button taller than 50.dp.
    val sized = if (minHeight != null) modifier.heightIn(min = minHeight) else modifier.height(height)
    // clip comes before background, so the gradient stays inside the rounded shape. A 999.dp
    // radius is more than half of any realistic height, so both ends are fully round.
    Box(
        modifier = sized
            .clip(RoundedCornerShape(999.dp))
            .background(BrandBrushes.Button)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled && !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20.dp spinner fits inside the default 50.dp height, so showing it does not resize
        // the button.
        if (busy) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        } else {
            Text(text = text, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold)
        }
    }
}
