/*
 * Draws the confirm-receipt text in purple; as a RowScope extension, it can only be called inside
 * a Row.
 */
package com.syromex.buyer.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 確認收貨鈕文字：依是否確認中切換。
 */
@Composable
internal fun RowScope.FaceToFaceConfirmLabel(
    confirming: Boolean,
) {
    Text(
        text = if (confirming) "確認中..." else "確認收貨",
        color = BrandColors.Purple,
    )
}
