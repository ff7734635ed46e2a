/*
 * Lazy-list entry that wraps a VenueBand in a white DetailBand. It passes along the detail and the
 * onOpenMap callback that VenueMapBlock finally receives.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class VenueItem(
    private val detail: ShowDetail,
    private val onOpenMap: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val content = VenueBand(detail, onOpenMap)

        DetailBand(
            color = BandWhite,
            content = { content(this) },
        )
    }
}
