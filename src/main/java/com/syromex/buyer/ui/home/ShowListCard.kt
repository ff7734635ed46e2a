/*
 * Draws one show as a white rounded card row. A cropped cover image from SiteConfig.coverImageUrl
 * sits on the left. On the right are the display name, a date line built by ShowDateFormatter, and
 * the place. The cover has a fixed 72×100 size, and the text is capped at two lines for the title
 * and one for the place, so cards stay compact.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
 * Full-width list row (more shows, search results): cover on the left, title, date and place.
 */
@Composable
internal fun ShowListCard(
    concert: SiteConcertDto,
    onClick: () -> Unit,
) {
    // The outer padding sets the gap to the screen edges. clip followed by background forms the
    // card shape. clickable sits inside the clip, so the ripple stays rounded. The final 10.dp
    // padding insets the content within the tappable area.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
    ) {
        // The request is rebuilt on every recomposition. Crop fills the 72×100 frame and trims
        // whatever falls outside that ratio, and crossfade fades the loaded image in over the
        // tinted background.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(SiteConfig.coverImageUrl(concert.homepage_cover_image))
                .crossfade(true)
                .build(),
            contentDescription = concert.displayName,
            modifier = Modifier
                .size(width = 72.dp, height = 100.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BrandColors.Purple.copy(alpha = 0.12f)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(
                text = concert.displayName,
                color = BrandColors.TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // formatRange prefers the raw times and falls back to the display strings. A start and
            // end on the same day collapse to a single date, and a blank start leaves only the
            // end.
            Text(
                text = ShowDateFormatter.formatRange(
                    concert.begin_time_raw,
                    concert.end_time_raw,
                    concert.begin_time,
                    concert.end_time,
                ),
                color = BrandColors.Purple,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The place is capped at one line so a long venue name cannot push the card taller.
            Text(
                text = concert.displayPlace,
                color = BrandColors.TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
