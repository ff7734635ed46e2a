/*
 * Renders the venue section: a fixed-title SectionHeader, then VenueMapBlock. VenueMapBlock gets
 * the detail's map image URL, venue name and venue address, along with the map callback.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class VenueBand(
    private val detail: ShowDetail,
    private val onOpenMap: () -> Unit,
) {
    @Composable
    operator fun invoke(detailBand: ColumnScope) {
        SectionHeader(title = "場地與地圖")
        VenueMapBlock(
            mapImageUrl = detail.mapImageUrl,
            venueName = detail.venueName,
            venueAddress = detail.venueAddress,
            onOpenMap = onOpenMap,
        )
    }
}
