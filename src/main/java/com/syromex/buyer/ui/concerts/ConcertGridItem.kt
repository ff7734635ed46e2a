/*
 * Renders one lazy-grid cell: takes the concert at the given index from items and shows it as a
 * poster card whose click reports that concert.
 */
package com.syromex.buyer.ui.concerts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syromex.buyer.data.remote.SiteConcertDto

internal class ConcertGridItem(
    private val items: List<SiteConcertDto>,
    private val onShowClick: (SiteConcertDto) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val concert = items[index]
        // Kept across recompositions until the callback or concert changes.
        val onClick = remember(onShowClick, concert) { ShowClickAction(onShowClick, concert) }
        ConcertPosterCard(
            concert,
            onClick,
        )
    }
}
