/*
 * Lazy-list entry that builds a TransportBand from its detail and draws it inside a lavender
 * DetailBand, the same background NoticeItem uses.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class TransportItem(
    private val detail: ShowDetail,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val content = TransportBand(detail)

        DetailBand(
            color = BandLavender,
            content = { content(this) },
        )
    }
}
