/*
 * Renders the notice section: a fixed-title SectionHeader, then NoticeBlock, which receives the
 * detail's notice text and its notice images together.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class NoticeBand(
    private val detail: ShowDetail,
) {
    @Composable
    operator fun invoke(detailBand: ColumnScope) {
        SectionHeader(title = "購票須知")
        NoticeBlock(text = detail.notice, images = detail.noticeImages)
    }
}
