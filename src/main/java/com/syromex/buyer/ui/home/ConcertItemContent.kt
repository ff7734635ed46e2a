/*
 * Draws the concert card for one list position and hands the card a click action bound to that
 * concert.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syromex.buyer.data.remote.SiteConcertDto

internal class ConcertItemContent(
    private val items: List<SiteConcertDto>,
    private val onShowClick: (SiteConcertDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val concert = items[itemIndex]
        // Keyed on both the callback and the concert, so a different concert at the same index
        // gets a fresh action instead of one still bound to the old concert.
        val showClick = remember(onShowClick, concert) {
            ShowClickAction(onShowClick, concert)
        }
        ShowListCard(concert, showClick)
    }
}
