/*
 * Shows the venue list and, once a venue is tapped, replaces the whole screen with a WebView page
 * for it. The only state is the remembered opened venue: null composes the list, non-null composes
 * VenuePage, and both the system back and the page header's back set it to null again. VenueCard
 * draws one tappable row; VenuePage hosts the WebView, whose client hands each finished page to
 * VenueChromeHider. The screen's own onBack is wired only to the list header, so leaving a venue
 * page never leaves this screen.
 */
package com.syromex.buyer.ui.venues

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import coil.compose.AsyncImage

import com.syromex.buyer.data.remote.VenueCatalog
import com.syromex.buyer.data.remote.VenueItem
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/**
 * The venue list from VenueCatalog; a tap opens that venue's page in a WebView with the site's
 * chrome hidden. Back from the page returns to the list.
 */
@Composable
fun VenuesScreen(onBack: () -> Unit) {
    var opened by remember { mutableStateOf<VenueItem?>(null) }
    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val venue = opened
    if (venue != null) {
        // Composed only while a venue is open, so system back otherwise reaches outer handlers;
        // here it returns to the list.
        BackHandler { opened = null }
        VenuePage(venue, onBack = { opened = null })
        // Returning here means the list and the page are never composed together.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .belowStatusBar(0),
    ) {
        PageHeader(title = "場館", onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy list keys must be unique, so two catalog entries with the same slug would make
            // the list throw.
            items(VenueCatalog.venues, key = { it.slug }) { item ->
                VenueCard(item, onClick = { opened = item })
            }
        }
    }
}

@Composable
private fun VenueCard(venue: VenueItem, onClick: () -> Unit) {
    // clip comes before background and clickable so the white fill and the ripple follow the
    // rounded corners; padding comes last so the whole row, padding included, is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tinted background sits behind the image, so it shows while the image loads or if it
        // fails.
        AsyncImage(
            model = venue.imageUrl,
            contentDescription = venue.name,
            modifier = Modifier
                .size(width = 96.dp, height = 72.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BrandColors.Purple.copy(alpha = 0.12f)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = venue.name,
                    color = BrandColors.TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (venue.hot) {
                    Spacer(modifier = Modifier.width(6.dp))
                    // The 999.dp radius is clamped to half the badge height, which gives a pill
                    // shape at any text size.
                    Text(
                        text = "熱門",
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(BrandColors.Pink)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = venue.location, color = BrandColors.TextSecondary, fontSize = 12.sp)
            Text(text = "容量 ${venue.capacity}", color = BrandColors.TextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * The venue's page; the chrome-hiding CSS is injected after every page load, since a navigation
 * drops the earlier style element.
 */
@Composable
private fun VenuePage(venue: VenueItem, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .belowStatusBar(0),
    ) {
        PageHeader(title = venue.name, onBack = onBack)
        // The factory runs once when the view is created, so the URL loads only then; onRelease
        // destroys the WebView when this page leaves composition.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // JavaScript and DOM storage are turned on for the venue site's pages.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Runs for every page finished inside this WebView, including links
                        // followed from the first page; view is passed on as given, even if null.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            VenueChromeHider.apply(view)
                        }
                    }
                    loadUrl(venue.detailUrl)
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            onRelease = { it.destroy() },
        )
    }
}
