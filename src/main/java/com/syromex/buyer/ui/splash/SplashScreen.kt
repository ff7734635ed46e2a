/*
 * Shows a full-screen splash image, or a purple gradient when no image is found, with a thin
 * animated progress bar on top. The bar's vertical position is worked out from the image's crop
 * scaling, so it stays over the same spot on the picture at any screen size. Incoming progress is
 * clamped and animated before it reaches the indicator.
 */
package com.syromex.buyer.ui.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun SplashScreen(progress: Float) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The drawable named logo is looked up by name once per composition; getIdentifier returns 0
    // when no such drawable exists.
    val resId = remember {
        context.resources.getIdentifier("logo", "drawable", context.packageName)
    }
    // A null logo selects both the gradient background and the simpler bar placement below.
    val logo = if (resId != 0) painterResource(resId) else null
    // Progress is clamped to 0..1 and eased over 280 ms, so a jump such as 0.08 to 0.6 slides
    // rather than snaps.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 280),
        label = "splashProgress",
    )

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF14022C)),
    ) {
        // These are pixel sizes, which the offset below needs.
        val containerWidthPx = constraints.maxWidth.toFloat()
        val containerHeightPx = constraints.maxHeight.toFloat()
        val intrinsicSize = logo?.intrinsicSize

        // Map the bar's position on the image through the crop scaling applied to the image
        val progressCenterYPx = if (
            intrinsicSize != null &&
            intrinsicSize != Size.Unspecified &&
            intrinsicSize.height > 0f
        ) {
            // Crop uses the larger of the two ratios so the image covers the whole box. For
            // example, a 1000x2000 image in a 1200x2000 box gives scale 1.2 and a rendered height
            // of 2400.
            val scale = max(
                containerWidthPx / intrinsicSize.width,
                containerHeightPx / intrinsicSize.height,
            )
            val renderedHeight = intrinsicSize.height * scale
            // When the image overflows vertically, the top is negative; in the example it is -200,
            // so the bar centre lands at -200 + 2400 × 0.902 = 1964.8 px.
            val top = ((containerHeightPx - renderedHeight) / 2f)
            top + renderedHeight * ProgressBarImageY
        } else {
            // Without a usable intrinsic size, the fraction is applied to the container height
            // instead.
            containerHeightPx * ProgressBarImageY
        }

        val trackHeightPx = with(density) { 3.dp.toPx() }

        if (logo != null) {
            Image(
                painter = logo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xFF2A0A5C), Color(0xFF4B1D9B), Color(0xFF16032E)),
                        ),
                    ),
            )
        }

        LinearProgressIndicator(
            progress = { animatedProgress },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset {
                    // The bar is aligned to the top, so subtracting half the 3 dp track height
                    // puts the track's centre on the computed line.
                    IntOffset(
                        x = 0,
                        y = (progressCenterYPx - trackHeightPx / 2f).roundToInt(),
                    )
                }
                .padding(horizontal = 72.dp)
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(99.dp)),
            color = Color(0xFFFF5AD5),
            trackColor = Color.White.copy(alpha = 0.28f),
        )
    }
}

// Vertical position of the progress bar as a fraction of the splash image height
private const val ProgressBarImageY = 0.902f
