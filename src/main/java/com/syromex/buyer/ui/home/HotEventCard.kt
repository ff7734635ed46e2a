package com.syromex.buyer.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.ui.concerts.ConcertPosterCard

/**
 * Poster card of the hot-events row: the concerts list's poster card at the row's width.
 */
@Composable
internal fun HotEventCard(
    concert: SiteConcertDto,
    onClick: () -> Unit,
) {
    Box(modifier = Modifier.width(148.dp)) { ConcertPosterCard(concert, onClick) }
}
