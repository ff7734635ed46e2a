package com.syromex.buyer.ui.price

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.Page
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.repository.TicketOfferRow
import com.syromex.buyer.ui.checkout.CheckoutArgs
import com.syromex.buyer.ui.checkout.CheckoutScreen
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 票價分頁：搜尋演出、選日期、在可拖動的底部面板查看票價（篩選與排序），查看場地圖；
 * 購買一筆即在本頁之上打開確認座位，再打開收銀台。
 */
@Composable
fun PopupCatalogScreen() {
    val app = LocalContext.current.applicationContext as BuyerApplication
    val viewModel = viewModel<PopupCatalogViewModel>(factory = PopupCatalogViewModelFactory(app.ticketRepository))
    val state by viewModel.uiState.collectAsState()
    var showMap by remember { mutableStateOf(false) }
    var seatConfirmArgs by remember { mutableStateOf<SeatConfirmArgs?>(null) }
    var checkoutArgs by remember { mutableStateOf<CheckoutArgs?>(null) }
    val ticket = state.selectedTicket

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        val density = LocalDensity.current
        val fullPx = with(density) { maxHeight.toPx() }
        val collapsedPx = with(density) { 56.dp.toPx() }.coerceAtMost(fullPx)
        val peekPx = (fullPx * 0.55f).coerceAtLeast(collapsedPx)
        val expandedPx = (fullPx * 0.92f).coerceAtLeast(peekPx)
        val sheetHeightPx = remember(fullPx) { mutableFloatStateOf(peekPx) }
        val dragging = remember { mutableStateOf(false) }

        Column(
            Modifier
                .fillMaxSize()
                .belowStatusBar()
                .padding(horizontal = 12.dp),
        ) {
            Text("票價", color = BrandColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.keyword,
                    onValueChange = viewModel::onKeywordChange,
                    placeholder = { Text("搜尋演出、藝人或場館") },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { if (it.isFocused) viewModel.openSearch() },
                )
                Spacer(Modifier.width(8.dp))
                if (state.searchOpen) {
                    PriceChip("關閉", false, viewModel::closeSearch)
                } else if (ticket != null) {
                    PriceChip("清除", false, viewModel::clearSelection)
                }
            }
            when {
                state.isLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandColors.Purple)
                }
                state.errorMessage != null -> Column(Modifier.padding(vertical = 16.dp)) {
                    Text(state.errorMessage.orEmpty(), color = BrandColors.Danger, fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    GradientButton(text = "重試", onClick = viewModel::reload)
                }
                state.searchOpen -> {
                    val shows = state.filteredShows
                    val itemContent = PopupSearchDropdownItem(shows, viewModel::selectTicket)
                    LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                            .padding(top = 6.dp)
                            .shadow(6.dp, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White),
                    ) {
                        items(
                            count = shows.size,
                            key = PopupSearchDropdownKey<PopupTicketDto>({ it.idText }, shows),
                            contentType = PopupSearchDropdownContentType(PopupSearchDropdownNoContentType, shows),
                        ) { index -> itemContent(this, index) }
                    }
                    if (shows.isEmpty()) {
                        Text("沒有符合的演出", color = BrandColors.TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
                    }
                }
                ticket == null -> Text(
                    "搜尋並選擇演出，查看各票價的在售票",
                    color = BrandColors.TextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
                else -> {
                    Spacer(Modifier.height(10.dp))
                    Text(ticket.displayTitle, color = BrandColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (ticket.venueText.isNotBlank()) Text(ticket.venueText, color = BrandColors.TextSecondary, fontSize = 13.sp)
                    ChipRow {
                        state.dateOptions.forEach { opt ->
                            PriceChip(app.ticketRepository.formatDateChip(opt.value), opt.value == state.selectedEventTime) {
                                viewModel.selectDate(opt.value)
                            }
                        }
                    }
                    ChipRow {
                        PriceChip("場地圖", false) { showMap = true }
                        PriceChip("刷新", false, viewModel::refreshInventory)
                    }
                }
            }
        }

        if (ticket != null && !state.searchOpen) {
            val animatedHeight by animateFloatAsState(sheetHeightPx.floatValue, label = "sheet")
            val heightPx = if (dragging.value) sheetHeightPx.floatValue else animatedHeight
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(with(density) { heightPx.toDp() })
                    .shadow(12.dp, RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                    .background(Color.White),
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(collapsedPx, peekPx, expandedPx) {
                            detectSheetDrag(dragging, collapsedPx, peekPx, expandedPx, sheetHeightPx)
                        }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .width(40.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFFD9D0E8)),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("票價列表（${state.filteredOffers.size}）", color = BrandColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                PriceSheetBody(state, viewModel) { row ->
                    seatConfirmArgs = SeatConfirmArgs(ticket.idText, row.id, state.selectedEventTime, 1)
                }
            }
        }
    }

    if (showMap && ticket != null) {
        PopupVenueMapScreen(
            ticket = ticket,
            dateOptions = state.dateOptions,
            selectedEventTime = state.selectedEventTime,
            offers = state.offers,
            loading = state.loadingInventory,
            formatDateChip = app.ticketRepository::formatDateChip,
            onSelectDate = viewModel::selectDate,
            onBack = { showMap = false },
        )
    }
    seatConfirmArgs?.let { args ->
        Page(true, { seatConfirmArgs = null }) {
            SeatConfirmScreen(args = args, onBack = { seatConfirmArgs = null }, onContinue = { checkoutArgs = it })
        }
    }
    checkoutArgs?.let { args ->
        Page(true, { checkoutArgs = null }) {
            CheckoutScreen(args = args, onBack = { checkoutArgs = null })
        }
    }
}

@Composable
private fun PriceSheetBody(
    state: PopupCatalogUiState,
    viewModel: PopupCatalogViewModel,
    onBuy: (TicketOfferRow) -> Unit,
) {
    val offers = state.filteredOffers
    val rowContent = PopupPriceTableItem(offers, onBuy)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ChipRow {
                PriceChip(if (state.filtersOpen) "收起篩選" else "篩選", state.filtersOpen, viewModel::toggleFilters)
                PriceChip(if (state.priceSortAsc) "價格 ↑" else "價格 ↓", false) { viewModel.setPriceSortAsc(!state.priceSortAsc) }
            }
        }
        if (state.filtersOpen) {
            item {
                FilterOptions("座位區", state.seatAreaOptions, state.filterSeatArea, viewModel::setFilterSeatArea)
                FilterOptions("區域", state.zoneOptions, state.filterZone, viewModel::setFilterZone)
                FilterOptions(
                    "票種",
                    state.offers.map { it.ticketType }.filter { it.isNotBlank() }.distinct(),
                    state.filterTicketType,
                    viewModel::setFilterTicketType,
                )
                FilterOptions("最少連座", state.qtyOptions.map { "$it" }, state.filterQty?.toString().orEmpty()) {
                    viewModel.setFilterQty(it.toIntOrNull())
                }
                FilterOptions("出票", state.issuanceOptions, state.filterIssuance, viewModel::setFilterIssuance)
            }
        }
        item {
            when {
                state.loadingInventory && offers.isEmpty() -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandColors.Purple)
                }
                state.inventoryError != null -> Text(state.inventoryError, color = BrandColors.Danger, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                offers.isEmpty() -> Text("暫無在售票", color = BrandColors.TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
            }
        }
        items(
            count = offers.size,
            key = PopupPriceTableKey({ index, row -> "$index-${row.id}" }, offers),
            contentType = PopupPriceTableContentType(offers),
        ) { index -> rowContent(this, index) }
    }
}

@Composable
private fun FilterOptions(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    if (options.isEmpty()) return
    Text(label, color = BrandColors.TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(start = 12.dp, top = 4.dp))
    ChipRow {
        PriceChip("全部", selected.isBlank()) { onSelect("") }
        options.forEach { option -> PriceChip(option, option == selected) { onSelect(option) } }
    }
}

/** 票價表的一行；zebra 為 true 時加淺色底。 */
@Composable
internal fun PopupPriceRow(row: TicketOfferRow, zebra: Boolean, onBuy: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (zebra) Color(0xFFF8F4FF) else Color.White)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                row.seatArea.ifBlank { row.zoneLine },
                color = BrandColors.TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(row.pillColor))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
            Text(
                listOf(row.zone, row.rowLabel, row.seatLabel).filter { it.isNotBlank() && it != "—" }.joinToString(" · "),
                color = BrandColors.TextPrimary,
                fontSize = 12.sp,
            )
            Text(
                listOf(row.ticketType, row.issuanceLabel, row.consecutiveLabel, "${row.quantity} 張")
                    .filter { it.isNotBlank() && it != "—" }
                    .joinToString(" · "),
                color = BrandColors.TextSecondary,
                fontSize = 12.sp,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            if (row.isBestPrice) Text("最低價", color = BrandColors.Pink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(row.priceLabel, color = BrandColors.Purple, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        PriceChip("購買", true, onBuy)
    }
}
