/*
 * Draws the home screen's category strip from HomeMockData. Each category becomes an equal-width
 * column with a round gradient icon above its title. A tap converts the category's title into a
 * HomeCategoryAction through HomeMockData.actionOf and passes that action up. The icon is chosen
 * from the category's iconName by categoryIcon.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.LocalActivity
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stadium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

/**
 * One tile per HomeMockData category; a tap hands on the action its title maps to.
 */
@Composable
internal fun HomeCategoryRow(
    onCategoryClick: (HomeCategoryAction) -> Unit,
) {
    // Every column has weight 1f, so all categories share the width equally; with four categories,
    // each gets a quarter. Adding more makes the tiles narrower, because the row does not scroll.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        // The action is looked up only when a tile is tapped, and only by title. Two categories
        // with the same title therefore produce the same action.
        HomeMockData.getCategories().forEach { category ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onCategoryClick(HomeMockData.actionOf(category.title)) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(BrandBrushes.CardAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description is null because the title text below the icon already labels
                    // the tile.
                    Icon(categoryIcon(category.iconName), contentDescription = null, tint = Color.White)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = category.title,
                    color = BrandColors.TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Unknown icon names fall back to the microphone icon instead of failing. For example, "venue"
 * gives Stadium, while any name not listed gives Mic.
 */
private fun categoryIcon(iconName: String): ImageVector = when (iconName) {
    "venue" -> Icons.Filled.Stadium
    "request" -> Icons.Filled.ConfirmationNumber
    "popup" -> Icons.Filled.LocalActivity
    else -> Icons.Filled.Mic
}
