/*
 * Shows hot events from the home UI state as a horizontally scrolling row of cards, passing the
 * tapped concert back through onShowClick.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.syromex.buyer.data.remote.SiteConcertDto

// region LazyRow — hot events

@Composable
internal fun LazyItemScope.HotEventsRow(
    uiState: State<HomeUiState>,
    onShowClick: (SiteConcertDto) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys items by idText so each card keeps its state when the list reorders; two events
        // with the same idText would make the row throw.
        items(uiState.value.hotEvents, key = { it.idText }) { show ->
            HotEventCard(concert = show, onClick = { onShowClick(show) })
        }
    }
}

// endregion
