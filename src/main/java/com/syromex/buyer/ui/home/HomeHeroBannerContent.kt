/*
 * Draws the hero banner image over its whole box and lays a buy button on top. The button's width,
 * height, text size and offset are all fractions of the box's bounds, so the button keeps its
 * place on the artwork at any screen size. The image loads from the URL with a crossfade.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.syromex.buyer.ui.components.GradientButton

internal class HomeHeroBannerContent(
    private val bannerUrl: String,
    private val onBuyNow: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val bannerModel = ImageRequest.Builder(LocalContext.current)
            .data(bannerUrl)
            .crossfade(true)
            .build()
        // Fit keeps the whole image inside the box without cropping.
        AsyncImage(
            model = bannerModel,
            contentDescription = "100% 保障入場",
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Fit,
        )
        // Button size and position scale with the banner's bounds
        val buttonWidth = scope.maxWidth * 0.28f
        // In a 360×200 dp box, this and the width give a 100.8×34 dp button.
        val buttonHeight = scope.maxHeight * 0.17f
        // Text is 38% of the button height, converted to sp with the current density; 34 dp gives
        // about 12.9 sp at font scale 1.
        val buttonTextSize = with(LocalDensity.current) { (buttonHeight * 0.38f).toSp() }
        // Anchored to the top-left, then shifted 4% of the width right and 55.5% of the height
        // down, e.g. 14.4 dp and 111 dp in a 360×200 box.
        GradientButton(
            text = "Buy Now  >",
            onClick = onBuyNow,
            modifier = with(scope) { Modifier.align(Alignment.TopStart) }
                .offset(x = scope.maxWidth * 0.04f, y = scope.maxHeight * 0.555f)
                .width(buttonWidth),
            height = buttonHeight,
            fontSize = buttonTextSize,
        )
    }
}
