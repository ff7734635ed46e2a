/*
 * Lazy-list entry that wraps a SessionListBand in a white DetailBand. It passes along the detail
 * and the ticket-list callback that each session row invokes.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail
import com.syromex.buyer.data.repository.ShowSession

internal class SessionsItem(
    private val detail: ShowDetail,
    private val onOpenTicketList: (ShowSession) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val content = SessionListBand(detail, onOpenTicketList)

        DetailBand(
            color = BandWhite,
            content = { content(this) },
        )
    }
}
