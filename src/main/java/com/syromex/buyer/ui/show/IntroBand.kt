/*
 * Renders the introduction section: a fixed-title SectionHeader followed by the detail's
 * introduction text shown through CollapsibleText.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class IntroBand(
    private val detail: ShowDetail,
) {
    @Composable
    operator fun invoke(detailBand: ColumnScope) {
        SectionHeader(title = "演出介紹")
        CollapsibleText(detail.introduction)
    }
}
