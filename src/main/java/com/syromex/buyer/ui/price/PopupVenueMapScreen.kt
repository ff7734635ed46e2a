/*
 * Builds a read-only venue map page for a popup ticket event. It shows a header with a back link,
 * the title, the venue and the chosen date, then a horizontally scrolling row of date chips, four
 * summary cards worked out from the offers, and a card holding the seat map SVG, a spinner or a
 * placeholder. All data arrives through parameters, and the screen holds no state except scroll
 * positions. Date taps and back navigation go out through onSelectDate and onBack, and the caller
 * is expected to send back new selectedEventTime, offers and loading values. The summaries are
 * recomputed from offers on every recomposition.
 */
package com.syromex.buyer.ui.price

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.repository.TicketDateOption
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.data.repository.TicketOfferRow
import com.syromex.buyer.ui.components.SeatMapImage
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Gradient fill used only for the selected date chip, running left to right through three colour
 * stops.
 */
private val MapChipBrush = Brush.horizontalGradient(
    listOf(
        Color(0xFFFF4D9A),
        Color(0xFFC44DFF),
        Color(0xFF7B5CFF),
    )
)

/** 活動票券：場地圖與場次摘要頁 */
@Composable
fun PopupVenueMapScreen(
    ticket: PopupTicketDto,
    dateOptions: List<TicketDateOption>,
    selectedEventTime: String,
    offers: List<TicketOfferRow>,
    loading: Boolean,
    formatDateChip: (String) -> String,
    onSelectDate: (String) -> Unit,
    onBack: () -> Unit,
) {
    // 攔截硬體返回，交由 onBack 處理
    BackHandler(onBack = onBack)

    // Only rows with quantity above zero feed every summary card. For example, quantities 2, 0 and
    // 3 leave 2 rows, a total of 5, and a price range taken from those two rows only.
    val filtered = offers.filter { it.quantity > 0 }
    // Removes NaN and infinite prices before the min and max. Kotlin's minOrNull and maxOrNull on
    // floating values return NaN if any element is NaN, so one bad price would otherwise spoil
    // both cards.
    val prices = filtered.map { it.priceAmount }.filter { it.isFinite() }
    // This is null when no finite price remains, for example with empty offers or all quantities
    // at zero. The null goes straight to formatAmount.
    val minPrice = prices.minOrNull()
    val maxPrice = prices.maxOrNull()
    val total = filtered.sumOf { it.quantity }
    // A null or whitespace-only SVG becomes an empty string, which the map branch below treats as
    // having no map. Any other SVG is passed on trimmed.
    val mapSvg = ticket.seatMapSvg?.trim().orEmpty()

    // The whole page scrolls vertically, and the date chip row inside it scrolls horizontally on
    // its own.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF6F4F8))
            .belowStatusBar(4)
            .padding(horizontal = 12.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the icon and label are tappable, not the full header row. They call the same
            // onBack as the hardware back handler, so both routes end in one callback.
            Row(
                Modifier.clickable(onClick = onBack),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Color(0xFF6A1FD4),
                    modifier = Modifier.padding(end = 4.dp),
                )
                Text("返回票價", color = Color(0xFF6A1FD4), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // A notice that the map only shows the seat layout and cannot be used to pick seats or
            // buy.
            Text(
                "場地圖僅供查看座位分佈，不是選座購票",
                color = Color(0xFF8A7AA3),
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(ticket.displayTitle, color = BrandColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (ticket.venueText.isNotBlank()) Text(ticket.venueText, color = Color(0xFF6B5C82), fontSize = 13.sp)
            // The header date appears only when a time is selected. It uses the same formatter as
            // the chips, so both show the same text.
            if (selectedEventTime.isNotBlank()) {
                Text(formatDateChip(selectedEventTime), color = Color(0xFF6B5C82), fontSize = 13.sp)
            }
        }

        // The whole date section, label included, is left out when there are no options.
        if (dateOptions.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "演出日期",
                    color = BrandColors.TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 10.dp),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip counts as selected when its value exactly equals selectedEventTime.
                    // If the selected time matches no option, no chip is highlighted, and options
                    // with duplicate values would all be highlighted.
                    dateOptions.forEach { opt ->
                        val selected = opt.value == selectedEventTime
                        // The clip comes before the background so the fill follows the rounded
                        // corners. Selected chips get a transparent border, so only the gradient
                        // shows at their edge.
                        val chipBase = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .then(
                                if (selected) {
                                    Modifier.background(MapChipBrush)
                                } else {
                                    Modifier.background(Color.White)
                                }
                            )
                            .border(
                                1.dp,
                                if (selected) Color.Transparent else Color(0xFFE0D4F0),
                                RoundedCornerShape(8.dp),
                            )
                        // Clickable comes before padding, so the whole padded chip is the touch
                        // target. Tapping the chip that is already selected still calls
                        // onSelectDate with the same value.
                        Box(
                            modifier = chipBase
                                .clickable { onSelectDate(opt.value) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                formatDateChip(opt.value),
                                color = if (selected) Color.White else Color(0xFF2B2044),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Two rows of two cards each; weight(1f) splits every row evenly between its pair of
        // cards.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SummaryCard(Modifier.weight(1f), "全場最低", TicketInventoryDisplay.formatAmount(minPrice))
                SummaryCard(Modifier.weight(1f), "全場最高", TicketInventoryDisplay.formatAmount(maxPrice))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SummaryCard(Modifier.weight(1f), "在售張數", total.toString())
                // Counts listings rather than tickets. Offers with quantities 4 and 1 show 5
                // tickets on sale in the card above and 2 listings here.
                SummaryCard(Modifier.weight(1f), "掛牌筆數", filtered.size.toString())
            }
        }

        Spacer(Modifier.height(16.dp))
        // The shadow comes before the clip so it is drawn outside the rounded white card instead
        // of being cut off.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        Text("場地圖", color = BrandColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // Order matters here. The spinner shows only while loading and no map is present, so a map
        // already on screen stays visible during a reload. The placeholder appears only when
        // loading has finished and there is still no SVG.
        when {
            loading && mapSvg.isEmpty() -> {
                Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                }
            }
            mapSvg.isNotEmpty() -> {
                // FillWidth scales the SVG to the card's width and lets its height follow the
                // aspect ratio. The other two branches use a fixed 240dp height instead.
                SeatMapImage(
                    svg = mapSvg,
                    contentDescription = "場地圖",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFAF8FD)),
                    contentScale = ContentScale.FillWidth,
                )
            }
            else -> {
                // This uses the same 240dp height as the spinner box, so the card keeps its size
                // when loading ends without a map.
                Column(
                    Modifier.fillMaxWidth().height(240.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Default.Place,
                        contentDescription = null,
                        tint = Color(0xFFC44DFF),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    Text(
                        "此演出尚未配置場地圖",
                        color = Color(0xFF8A7AA3),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        }

        // Bottom space so the last card is not flush against the end of the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a label above a bold value in a white rounded card. The caller's modifier is applied
 * first, so the weight set by the parent Row takes effect before the shadow, clip and padding. All
 * call sites pass the modifier positionally as the first argument.
 */
@Composable
private fun SummaryCard(modifier: Modifier = Modifier, label: String, value: String) {
    Column(
        modifier = modifier
            .shadow(6.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Color(0xFF8A7AA3), fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = BrandColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
