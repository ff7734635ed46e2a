/*
 * Frames the home banner in a fixed-height, rounded, tinted box and hands that box's constraint
 * scope to HomeHeroBannerContent.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.syromex.buyer.ui.theme.BrandColors

/**
 * 200.dp banner; HomeHeroBannerContent draws the image and places the buy-now button by the
 * banner's bounds.
 */
@Composable
internal fun HomeHeroBanner(
    bannerUrl: String,
    onBuyNow: () -> Unit,
) {
    // The translucent purple fill shows wherever the content leaves the box uncovered.
    BoxWithConstraints(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(BrandColors.Purple.copy(alpha = 0.12f)),
    ) {
        // HomeHeroBannerContent returns a function that is invoked with this
        // BoxWithConstraintsScope, which gives the content the banner's constraints.
        HomeHeroBannerContent(bannerUrl, onBuyNow)(this)
    }
}
