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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.syromex.buyer.ui.theme.BrandColors
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Each cast narrows its instance to an exact composable function type. Generic function types
 * cannot be checked at runtime, hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsShowDetailScreenKt {

    /**
     * These are kept as shared fields, so every composition reuses one lambda instance instead of
     * allocating a new one.
     */
    @JvmField
    val lambda_1: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1784429834, false, `ComposableSingletons$ShowDetailScreenKt$1`.INSTANCE) as @Composable (RowScope.() -> Unit)
    @JvmField
    val lambda_2: @Composable (ColumnScope.() -> Unit) =
        composableLambdaInstance(-1442609431, false, `ComposableSingletons$ShowDetailScreenKt$2`.INSTANCE) as @Composable (ColumnScope.() -> Unit)
    @JvmField
    val lambda_3: @Composable (LazyItemScope.() -> Unit) =
        composableLambdaInstance(-747147355, false, `ComposableSingletons$ShowDetailScreenKt$3`.INSTANCE) as @Composable (LazyItemScope.() -> Unit)
    @JvmField
    val lambda_4: @Composable (LazyItemScope.() -> Unit) =
        composableLambdaInstance(805940006, false, `ComposableSingletons$ShowDetailScreenKt$4`.INSTANCE) as @Composable (LazyItemScope.() -> Unit)
    @JvmField
    val lambda_5: @Composable (() -> Unit) =
        composableLambdaInstance(1622758792, false, `ComposableSingletons$ShowDetailScreenKt$5`.INSTANCE) as @Composable (() -> Unit)
    @JvmField
    val lambda_6: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) =
        composableLambdaInstance(923006662, false, `ComposableSingletons$ShowDetailScreenKt$6`.INSTANCE) as @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit)
    /**
     * Both dimensions must be positive. Modifier.aspectRatio rejects ratios that are not above
     * zero, and an unspecified size reports NaN, which fails these checks. A 1200 by 800 image
     * gives 1.5, so its height becomes the width divided by 1.5.
     */
    @JvmField
    val lambda_7: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit) =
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
     * The icon has no content description because the text beside it already labels the row for
     * accessibility.
     */
    @JvmField
    val lambda_8: @Composable (RowScope.() -> Unit) =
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
