package com.syromex.buyer.ui.price

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.checkout.CheckoutArgs
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/** 確認座位：座位與賣家資料、購買數量、演出內容與買票須知，然後前往收銀台。 */
@Composable
fun SeatConfirmScreen(
    args: SeatConfirmArgs,
    onBack: () -> Unit,
    onContinue: (CheckoutArgs) -> Unit,
) {
    val app = LocalContext.current.applicationContext as BuyerApplication
    val viewModel = viewModel<SeatConfirmViewModel>(
        key = "seat-$args",
        factory = SeatConfirmViewModelFactory(app.ticketRepository, args),
    )
    val state by viewModel.uiState.collectAsState()
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .belowStatusBar(),
    ) {
        PageHeader(title = "確認座位", onBack = onBack)
        val inventory = state.inventory
        when {
            state.isLoading && inventory == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple)
            }
            inventory == null -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.errorMessage.orEmpty(), color = BrandColors.Danger, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                GradientButton(text = "重試", onClick = viewModel::load)
            }
            else -> {
                val ticket = state.ticket
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = BrandColors.Surface),
                        ) {
                            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                                Text(
                                    ticket?.displayTitle.orEmpty(),
                                    color = BrandColors.TextPrimary,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(SeatConfirmDisplay.headerSubtitle(ticket, inventory), color = BrandColors.TextSecondary, fontSize = 13.sp)
                                Spacer(Modifier.height(10.dp))
                                SeatLine("座位", SeatConfirmDisplay.seatNumberHeadline(inventory))
                                if (SeatConfirmDisplay.showRandomAllocationNotice(inventory)) {
                                    Text("抽座提示：座位將於出票時隨機分配", color = BrandColors.Pink, fontSize = 12.sp)
                                }
                                SeatLine("時間", SeatConfirmDisplay.formatEventDetailTime(inventory.eventTime ?: args.eventTime))
                                SeatLine("場館", SeatConfirmDisplay.eventVenueLine(ticket))
                                SeatLine("賣家", "${SeatConfirmDisplay.sellerName(inventory)} ★${SeatConfirmDisplay.sellerRating(inventory)}")
                                SeatLine("票種", SeatConfirmDisplay.formatInfo(inventory.ticketType))
                                SeatLine("連座", SeatConfirmDisplay.formatInfo(inventory.connectedSeating))
                                SeatLine("視野", SeatConfirmDisplay.formatInfo(inventory.viewInfo))
                                SeatLine("限制", SeatConfirmDisplay.formatInfo(inventory.limitInfo))
                                SeatLine("福利", SeatConfirmDisplay.formatInfo(inventory.benefitInfo))
                                SeatLine("單價", SeatConfirmDisplay.priceLabel(inventory))
                            }
                        }
                    }
                    val content = ticket?.performanceContent.orEmpty()
                    if (content.isNotBlank()) item { ContentInfoCardItem(content)(this) }
                    val notice = ticket?.purchaseNotice.orEmpty()
                    if (notice.isNotBlank()) item { NoticeInfoCardItem(notice)(this) }
                }
                Row(
                    Modifier.fillMaxWidth().background(BrandColors.Surface).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("數量（最多 ${state.maxQty} 張）", color = BrandColors.TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    PriceChip("-", false) { viewModel.setQty(state.selectedQty - 1) }
                    Text("${state.selectedQty} 張", color = BrandColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    PriceChip("+", false) { viewModel.setQty(state.selectedQty + 1) }
                }
                GradientButton(
                    text = "下一步",
                    onClick = {
                        onContinue(CheckoutArgs(args.ticketId, args.inventoryId, args.eventTime, state.selectedQty))
                    },
                    modifier = Modifier.fillMaxWidth().background(BrandColors.Surface).padding(16.dp, 4.dp, 16.dp, 16.dp),
                )
            }
        }
    }
}

@Composable
private fun SeatLine(label: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = BrandColors.TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
        Text(value, color = BrandColors.TextPrimary, fontSize = 13.sp)
    }
}

/** 標題加一段文字的白色卡片（演出內容、買票須知）。 */
@Composable
internal fun InfoCard(title: String, text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = BrandColors.Surface),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = BrandColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(text, color = BrandColors.TextSecondary, fontSize = 13.sp)
        }
    }
}
