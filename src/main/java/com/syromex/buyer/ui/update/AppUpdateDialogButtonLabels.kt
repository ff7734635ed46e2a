/*
 * Supplies two fixed Compose button-label slots, each drawing centered text in the theme's
 * secondary text color inside a RowScope, so either can be passed as a button's content lambda.
 */
package com.syromex.buyer.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.syromex.buyer.ui.theme.BrandColors

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = BrandColors.TextSecondary, textAlign = TextAlign.Center)
}

internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text("稍後", color = BrandColors.TextSecondary, textAlign = TextAlign.Center)
}
