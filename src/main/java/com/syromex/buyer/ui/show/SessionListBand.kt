/*
 * Renders the session section: a SectionHeader with a subtitle, then one SessionRow per session,
 * all sharing the detail's venue name. Each row's tap calls onOpenTicketList with that row's
 * session.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail
import com.syromex.buyer.data.repository.ShowSession

internal class SessionListBand(
    private val detail: ShowDetail,
    private val onOpenTicketList: (ShowSession) -> Unit,
) {
    @Composable
    operator fun invoke(detailBand: ColumnScope) {
        SectionHeader(title = "演出場次", sub = "選擇日期立刻購票")
        detail.sessions.forEachIndexed { index, session ->
            // Every row except the last one gets a divider.
            SessionRow(
                session = session,
                venueName = detail.venueName,
                showDivider = index != detail.sessions.lastIndex,
                onClick = { onOpenTicketList(session) },
            )
        }
    }
}
