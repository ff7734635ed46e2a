/*
 * Shows the resale dialog button's text in brand purple, and switches to a different label while a
 * submission is in progress.
 */
package com.syromex.buyer.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syromex.buyer.ui.theme.BrandColors

@Composable
internal fun RowScope.ResaleDialogButtonLabel(submitting: Boolean) {
    Text(if (submitting) "提交中" else "確認轉售", color = BrandColors.Purple)
}
