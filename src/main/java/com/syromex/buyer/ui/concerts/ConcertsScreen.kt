/*
 * Renders the concert listing screen: it obtains a ConcertsViewModel built from the application's
 * homeRepository and draws everything from the single uiState it collects. User actions on the
 * filter tabs, option chips, search field and retry button call back into the view model, and the
 * screen redraws when a new state is emitted. Below the controls, a `when` picks exactly one of
 * four bodies: spinner, error with retry, empty message, or a two-column poster grid. Each poster
 * is drawn by ConcertPosterCard, and a tap hands its SiteConcertDto to onShowClick, leaving
 * navigation to the caller.
 */
package com.syromex.buyer.ui.concerts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.data.remote.SiteConfig
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.home.ShowDateFormatter
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun ConcertsScreen(
    onBack: () -> Unit,
    onShowClick: (SiteConcertDto) -> Unit,
) {
    // The cast assumes the app's Application class is BuyerApplication; any other type throws
    // ClassCastException here.
    val application = LocalContext.current.applicationContext as BuyerApplication
    // The factory is only consulted when no ConcertsViewModel exists yet for the current owner, so
    // recompositions reuse the same instance and its state.
    val viewModel: ConcertsViewModel = viewModel(
        factory = ConcertsViewModelFactory(application.homeRepository),
    )
    // Each new uiState emission triggers recomposition, and every branch below reads from this one
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // System back is routed to the same onBack callback as the header's back action.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        PageHeader(title = "演唱會", onBack = onBack)
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(
                text = "熱門活動優先，按地區、日期與類別快速找票",
                color = BrandColors.TextSecondary,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The tab keys "region", "date" and "category" must match the strings tested in
                // the `when` blocks below, or a tab would never show as selected.
                FilterTab("地區", state.filterTab == "region") { viewModel.selectFilterTab("region") }
                FilterTab("日期", state.filterTab == "date") { viewModel.selectFilterTab("date") }
                FilterTab("類別", state.filterTab == "category") { viewModel.selectFilterTab("category") }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Any filterTab value other than "date" or "category" falls through to regions, so
            // region is the default option set.
            val options = when (state.filterTab) {
                "date" -> ConcertsViewModel.dates
                "category" -> ConcertsViewModel.categories
                else -> ConcertsViewModel.regions
            }
            // Each dimension keeps its own selected value in state, so switching tabs shows that
            // tab's current choice without clearing the others.
            val selectedValue = when (state.filterTab) {
                "date" -> state.datePreset
                "category" -> state.category
                else -> state.region
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips are matched by option.value rather than label; the selected chip is drawn
                // purple with white text and the rest are inverted.
                options.forEach { option ->
                    val selected = option.value == selectedValue
                    Text(
                        text = option.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) BrandColors.Purple else Color.White)
                            .clickable {
                                // This routing uses the same branches as `options`, so a chip's
                                // value always goes to the setter for the dimension it was listed
                                // under.
                                when (state.filterTab) {
                                    "date" -> viewModel.selectDate(option.value)
                                    "category" -> viewModel.selectCategory(option.value)
                                    else -> viewModel.selectRegion(option.value)
                                }
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (selected) Color.White else BrandColors.Purple,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Every keystroke goes to onKeywordChange; the Search IME action only hides the
            // keyboard and submits nothing.
            OutlinedTextField(
                value = state.keyword,
                onValueChange = viewModel::onKeywordChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "搜尋活動名稱") },
                leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandColors.Pink,
                    unfocusedBorderColor = Color.Transparent,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                ),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The count is the size of the list currently in state, so it follows whatever
            // filtering the view model has applied.
            Text(
                text = "共 ${state.shows.size} 場演出",
                color = BrandColors.TextSecondary,
                fontSize = 12.sp,
            )
        }
        when {
            // Branch order matters: the spinner and the error view only appear while the list is
            // empty. For example, if a reload fails but earlier shows are still in state, the grid
            // stays visible and the error is not shown.
            state.isLoading && state.shows.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                }
            }
            state.errorMessage != null && state.shows.isEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The elvis keeps the argument non-null because the earlier null check is on a
                    // property read through a delegate and is not smart-cast.
                    Text(text = state.errorMessage ?: "", color = BrandColors.TextSecondary)
                    // Retry simply calls reload; the screen relies on state updates to leave this
                    // branch.
                    TextButton(onClick = viewModel::reload) { Text(text = "重試") }
                }
            }
            state.shows.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "暫無符合條件的演出", color = BrandColors.TextSecondary)
                }
            }
            else -> {
                val shows = state.shows
                // The grid uses a fixed count of two columns, so card width depends on screen
                // width, not on content.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Grid keys must be unique. A show with idText "42" gets key "42"; one with a
                    // blank idText and a null page_url gets key "".
                    items(
                        shows.size,
                        // Fall back to the page URL when a show has no id
                        key = { index ->
                            val dto = shows[index]
                            dto.idText.ifBlank { dto.page_url.orEmpty() }
                        },
                    ) { index ->
                        val dto = shows[index]
                        // The card's click forwards the whole dto rather than an id, so the caller
                        // receives every field of the show.
                        ConcertPosterCard(dto = dto, onClick = { onShowClick(dto) })
                    }
                }
            }
        }
    }
}

/**
 * A text-only tab: the selected tab is bold purple and the others are medium-weight secondary
 * text.
 */
@Composable
private fun FilterTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) BrandColors.Purple else BrandColors.TextSecondary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Draws one poster card: a cropped cover image with an optional date badge in its top-left corner,
 * then the show name and an optional place row, all clickable as one unit.
 */
@Composable
internal fun ConcertPosterCard(dto: SiteConcertDto, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(modifier = Modifier.clickable(onClick = onClick)) {
        Box(contentAlignment = Alignment.TopStart) {
            // The URL comes from SiteConfig.coverImageUrl. The faint purple background shows while
            // the image loads or if it fails. Aspect ratio 0.72 makes the height width / 0.72,
            // e.g. a 160dp-wide card gets a poster about 222dp tall.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(SiteConfig.coverImageUrl(dto.homepage_cover_image))
                    .crossfade(true)
                    .build(),
                contentDescription = dto.displayName,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.72f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(BrandColors.Purple.copy(alpha = 0.12f)),
                contentScale = ContentScale.Crop,
            )
            // formatRange receives both the raw and the parsed begin and end times, and its result
            // decides whether a badge is drawn.
            val dateRange = ShowDateFormatter.formatRange(
                dto.begin_time_raw,
                dto.end_time_raw,
                dto.begin_time,
                dto.end_time,
            )
            // An empty or blank formatted range means no badge, so the poster stays uncovered.
            if (dateRange.isNotBlank()) {
                // The outer padding insets the badge 8dp from the image corner before clipping.
                // The padding after background sets the dark pill's inner spacing around the text.
                Text(
                    text = dateRange,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Long names are cut at three lines with an ellipsis, so card heights in a row can still
        // differ.
        Text(
            text = dto.displayName,
            color = BrandColors.TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The place row, with its icon and spacer, is skipped entirely when displayPlace is blank.
        if (dto.displayPlace.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.Place,
                    contentDescription = null,
                    modifier = Modifier.height(14.dp),
                    tint = BrandColors.Purple,
                )
                // The place is limited to one line with an ellipsis, so long venue names never
                // wrap under the icon.
                Text(
                    text = dto.displayPlace,
                    color = BrandColors.TextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
