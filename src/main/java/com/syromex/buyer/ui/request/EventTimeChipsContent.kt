/*
 * Shows the event-time choices in one of three states: a spinner while options load, a grey notice
 * when none exist, or a chip row that reports each pick through selectDate.
 */
package com.syromex.buyer.ui.request

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.theme.BrandColors

@Composable
internal fun EventTimeChipsContent(
    uiState: RequestTicketUiState,
    viewModel: RequestTicketViewModel,
    application: BuyerApplication
) {
    // Null options become an empty list, so they reach the notice branch once loading ends.
    val eventTimes: List<String> = uiState.options?.eventTimes ?: emptyList()
    // Loading is checked first, so any times already present stay hidden while it is true.
    if (uiState.loadingOptions) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = BrandColors.Purple,
            strokeWidth = 3.dp
        )
    } else if (eventTimes.isEmpty()) {
        Text(
            "暫無可用場次",
            color = BrandColors.TextSecondary,
            fontSize = 13.sp
        )
    } else {
        // Each chip shows the formatted label and carries the raw event time as its value
        val items: List<Pair<String, String>> =
            eventTimes.map { application.smartMatchingRepository.formatEventLabel(it) to it }
        // Remembered per view model, so recomposition hands ChipRow the same callback instance.
        val onSelect = remember(viewModel) { SelectDateHandler(viewModel) }
        ChipRow(
            items,
            uiState.selectedEventTime,
            onSelect
        )
    }
}
