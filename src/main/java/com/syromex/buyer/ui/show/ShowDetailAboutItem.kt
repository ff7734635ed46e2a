/*
 * Shows the show's performer profile, song list and artist image in a white detail band under a
 * section header.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

/** 關於演出（演出者、Song List） → [AboutBlock]。 */
internal class ShowDetailAboutItem(private val detail: ShowDetail) {

    @Composable
    fun invoke(item: LazyItemScope) {
        DetailBand(BandWhite) {
            SectionHeader("關於演出")
            // Takes all three values straight from the ShowDetail given at construction.
            AboutBlock(
                artistProfile = detail.artistProfile,
                songs = detail.songs,
                imageUrl = detail.artistImageUrl,
            )
        }
    }
}
