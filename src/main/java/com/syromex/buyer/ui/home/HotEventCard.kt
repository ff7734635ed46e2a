package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.data.remote.SiteConfig
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Poster card of the hot-events row: cover, title of up to two lines, date range.
 */
@Composable
internal fun HotEventCard(
    concert: SiteConcertDto,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.width(148.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(SiteConfig.coverImageUrl(concert.homepage_cover_image))
                .crossfade(true)
                .build(),
            contentDescription = concert.displayName,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .clip(RoundedCornerShape(14.dp))
                .background(BrandColors.Purple.copy(alpha = 0.12f)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = concert.displayName,
            color = BrandColors.TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = ShowDateFormatter.formatRange(
                concert.begin_time_raw,
                concert.end_time_raw,
                concert.begin_time,
                concert.end_time,
            ),
            color = BrandColors.TextSecondary,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
