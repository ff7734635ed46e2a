/*
 * Renders the transport section: a fixed-title SectionHeader followed by TransportBlock, which
 * receives the detail's transports.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class TransportBand(
    private val detail: ShowDetail,
) {
    @Composable
    operator fun invoke(detailBand: ColumnScope) {
        SectionHeader(title = "交通指南")
        TransportBlock(transports = detail.transports)
    }
}
