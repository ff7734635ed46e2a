/*
 * Draws a one-row header over the brand header brush, with a white back arrow followed by a bold
 * single-line title. Tapping the arrow only invokes the caller's onBack lambda, so the caller
 * decides what going back means.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.ui.theme.BrandBrushes

@Composable
fun ShowTopBar(title: String, onBack: () -> Unit) {
    // The background comes before statusBarsPadding, so the brush also fills the area behind the
    // status bar while the arrow and title sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandBrushes.Header)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White, modifier = Modifier.size(26.dp))
        }
        // The title is capped at one line with an ellipsis, so a long title keeps the bar at the
        // same height.
        Text(
            text = title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
