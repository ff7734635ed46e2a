/*
 * Lazy-list entry that builds a NoticeBand from its own detail and draws it inside a lavender
 * DetailBand.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class NoticeItem(
    private val detail: ShowDetail,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val content = NoticeBand(detail)

        DetailBand(
            color = BandLavender,
            content = { content(this) },
        )
    }
}
