/*
 * Keeps ready-made composable lambdas for the show detail screen as fields, so callers can pass
 * them straight into Compose slot parameters instead of writing the UI inline. The receiver type
 * of each lambda limits where it fits: RowScope and ColumnScope content, LazyItemScope list items,
 * a plain slot, or the Loading and Success callbacks of Coil's SubcomposeAsyncImage. Accents use
 * BrandColors.Purple, and the back button uses white.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.syromex.buyer.ui.theme.BrandColors
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope

object ShowDetailSlots {

    @JvmField
    val retryLabel: @Composable (RowScope.() -> Unit) =
        { Text("重試", color = BrandColors.Purple) }
    @JvmField
    val loadingSpinner: @Composable (ColumnScope.() -> Unit) =
        { CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp) }
    @JvmField
    val heroSpacer: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(Modifier.height(12.dp)) }
    /**
     * The inset padding is outside the fixed height, so the spacer is 24dp plus the navigation bar
     * inset: a 48dp bar gives 72dp.
     */
    @JvmField
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(Modifier.navigationBarsPadding().height(24.dp)) }
    /**
     * This lambda has no receiver, so it fits slots that take a plain composable rather than a
     * scoped one.
     */
    @JvmField
    val backButtonContent: @Composable (() -> Unit) =
        {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The Text beside the arrow carries the label, so the icon has no description of
                // its own.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                Text("返回", color = Color.White)
            }
        }
    /**
     * Holds a full-width box 160dp tall, with a small spinner centred in it, while the image
     * loads.
     */
    @JvmField
    val noticeImageLoading: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) =
        {
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 2.dp)
            }
        }
    /**
     * A 1200×800 image gives a ratio of 1.5. An unspecified intrinsic size is NaN, which fails
     * both checks and also falls back to 1.5. FillWidth scales the image to the full width.
     */
    @JvmField
    val noticeImageSuccess: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit) =
        { state ->
            val intrinsicSize = state.painter.intrinsicSize
            // Falls back to 3:2 when the image reports no usable intrinsic size
            val aspectRatio = if (intrinsicSize.width > 0.0f && intrinsicSize.height > 0.0f)
                intrinsicSize.width / intrinsicSize.height else 1.5f
            Image(
                painter = state.painter,
                contentDescription = "\u8cfc\u7968\u9808\u77e5\u5716\u7247",
                modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio),
                contentScale = ContentScale.FillWidth
            )
        }
    /**
     * Lays out an icon, a 6dp gap and a label in one row. The icon has no description because the
     * text follows it.
     */
    @JvmField
    val openMapLabel: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Default.Map,
                contentDescription = null,
                tint = BrandColors.Purple
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "\u6253\u958b map",
                color = BrandColors.Purple
            )
        }
}
