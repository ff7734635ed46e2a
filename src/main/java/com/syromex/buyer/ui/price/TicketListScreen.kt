package com.syromex.buyer.ui.price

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.data.repository.TicketOfferRow
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/** 場次票價列表：數量、日期、票價檔位、排序與價格篩選，選中一筆即前往確認座位。 */
@Composable
fun TicketListScreen(
    args: TicketListArgs,
    onBack: () -> Unit,
    onSelectOffer: (SeatConfirmArgs) -> Unit,
) {
    val app = LocalContext.current.applicationContext as BuyerApplication
    val viewModel = viewModel<TicketListViewModel>(
        key = "tickets-$args",
        factory = TicketListViewModelFactory(app.ticketRepository, args),
    )
    val state by viewModel.uiState.collectAsState()
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .belowStatusBar(),
    ) {
        PageHeader(title = args.title.ifBlank { state.ticket?.displayTitle.orEmpty() }, onBack = onBack)
        ChipRow {
            state.dateOptions.forEach { opt ->
                PriceChip(app.ticketRepository.formatDateChip(opt.value), opt.value == state.selectedEventTime) {
                    viewModel.selectDate(opt.value)
                }
            }
        }
        ChipRow {
            PriceChip("${state.selectedQty} 張", false, viewModel::openQtyDialog)
            PriceChip(if (state.priceSortAsc) "價格 ↑" else "價格 ↓", false, TogglePriceSortAction(viewModel))
            PriceChip("價格篩選", false, viewModel::openFilterDialog)
            PriceChip("隱藏視線受阻", state.hideObstructed, viewModel::toggleHideObstructed)
        }
        ChipRow {
            PriceChip("全部", state.selectedPriceOption.isBlank()) { viewModel.selectPriceOption("") }
            state.pricePills.forEach { pill ->
                PriceChip(pill, pill == state.selectedPriceOption) { viewModel.selectPriceOption(pill) }
            }
        }
        val offers = state.visibleOffers
        when {
            state.isLoading && state.offers.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple)
            }
            state.errorMessage != null -> Text(
                state.errorMessage.orEmpty(),
                color = BrandColors.Danger,
                fontSize = 14.sp,
                modifier = Modifier.padding(16.dp),
            )
            offers.isEmpty() -> Text("暫無符合條件的票", color = BrandColors.TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
            else -> {
                val itemContent = PurchaseOfferItemContent(offers) { row ->
                    onSelectOffer(SeatConfirmArgs(state.ticketId, row.id, state.selectedEventTime, state.selectedQty))
                }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        count = offers.size,
                        key = ItemKeyAt({ (it as TicketOfferRow).id }, offers),
                        contentType = ItemContentTypeAt(NullContentType, offers),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    if (state.showQtyDialog) {
        AlertDialog(
            onDismissRequest = CloseQtyDialogAction(viewModel),
            title = { Text("購買數量") },
            text = {
                ChipRow {
                    (1..6).forEach { n -> PriceChip("$n 張", n == state.selectedQty) { viewModel.selectQty(n) } }
                }
            },
            confirmButton = { TextButton(onClick = ConfirmQtyAction(viewModel)) { Text("確定") } },
            dismissButton = { TextButton(onClick = CloseQtyDialogAction(viewModel)) { Text("取消") } },
        )
    }

    if (state.showFilterDialog) {
        AlertDialog(
            onDismissRequest = viewModel::closeFilterDialog,
            title = { Text("價格篩選") },
            text = {
                Column {
                    Text(
                        "HK$${TicketInventoryDisplay.formatAmount(state.filterPriceLow)} - HK$${TicketInventoryDisplay.formatAmount(state.filterPriceHigh)}",
                        color = BrandColors.TextPrimary,
                        fontSize = 14.sp,
                    )
                    if (state.filterPriceMax > state.filterPriceMin) {
                        RangeSlider(
                            value = state.filterPriceLow.toFloat()..state.filterPriceHigh.toFloat(),
                            onValueChange = { viewModel.setPriceRange(it.start.toDouble(), it.endInclusive.toDouble()) },
                            valueRange = state.filterPriceMin.toFloat()..state.filterPriceMax.toFloat(),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::closeFilterDialog) { Text("確定") } },
            dismissButton = { TextButton(onClick = viewModel::clearFilter) { Text("清除") } },
        )
    }
}

/** 一筆賣家掛牌：區域、排座、票種、出票時間、賣家與價格。 */
@Composable
internal fun PurchaseOfferCard(row: TicketOfferRow, onSelect: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BrandColors.Surface),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    row.zoneLine,
                    color = BrandColors.TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(row.pillColor))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
                if (row.rowSeatLine.isNotBlank()) Text(row.rowSeatLine, color = BrandColors.TextPrimary, fontSize = 13.sp)
                Text(
                    listOf(row.ticketType, row.issuanceLabel, row.consecutiveLabel, "${row.quantity} 張")
                        .filter { it.isNotBlank() && it != "—" }
                        .joinToString(" · "),
                    color = BrandColors.TextSecondary,
                    fontSize = 12.sp,
                )
                if (row.remark.isNotBlank()) Text(row.remark, color = BrandColors.TextSecondary, fontSize = 12.sp)
                if (row.isObstructed) Text("視線受阻", color = BrandColors.Danger, fontSize = 12.sp)
                Text("${row.storeName.ifBlank { "認證賣家" }} ★${row.sellerRating}", color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                if (row.isBestPrice) Text("最低價", color = BrandColors.Pink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(row.priceLabel, color = BrandColors.Purple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                PriceChip("選擇", true, onSelect)
            }
        }
    }
}

@Composable
internal fun ChipRow(content: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
internal fun PriceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) BrandColors.Purple else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) Color.White else BrandColors.Purple,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
