/*
 * Lays out hot-search concerts as tappable pill chips that wrap onto new lines when the row fills
 * up.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Wrapping chips, one per hot-search concert, labelled with the same text the tap searches for.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HotSearchTags(
    concerts: List<SiteConcertDto>,
    onSelect: (SiteConcertDto) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip is drawn per entry, in list order, including duplicates. The label is the
        // trimmed name, falling back to displayName when name is null or blank. For example, "
        // Live  " shows as "Live", and a null name shows displayName. The tap passes the whole
        // concert, not the label, to onSelect.
        concerts.forEach { concert ->
            Text(
                text = concert.name?.trim().orEmpty().ifBlank { concert.displayName },
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White)
                    .clickable { onSelect(concert) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = BrandColors.Purple,
                fontSize = 13.sp,
            )
        }
    }
}
