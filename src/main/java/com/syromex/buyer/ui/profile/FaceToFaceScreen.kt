/*
 * Shows the buyer's face-to-face orders as a list filtered by status, and each card carries a
 * pickup code and a button to confirm receipt. FaceToFaceScreen builds a FaceToFaceViewModel from
 * the application's profileRepository, collects its uiState and redraws on each change. Tapping a
 * status chip calls selectStatus, and the retry button calls reload. The body picks one of four
 * views in a fixed order: spinner, error, empty text or list, so orders already loaded stay
 * visible during a reload or after an error. FaceToFaceCard draws one order and uses its status
 * string to decide whether confirmation is offered, while statusLabel turns that status into the
 * text shown.
 */
package com.syromex.buyer.ui.profile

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import com.syromex.buyer.data.remote.FaceToFaceOrderDto
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

/** 我的面交訂單（標籤 + 取票碼 + 確認收票） */
@Composable
fun FaceToFaceScreen(onBack: () -> Unit) {
    // The cast requires the running Application to be BuyerApplication; any other Application
    // class throws ClassCastException during composition.
    val application = LocalContext.current.applicationContext as BuyerApplication
    // A new factory is built on every recomposition, but viewModel() uses it only when the store
    // has no instance yet, so one view model survives recompositions and configuration changes.
    val factory = FaceToFaceViewModelFactory(application.profileRepository)
    val viewModel: FaceToFaceViewModel = viewModel(factory = factory)
    // The State holder is kept beside the delegated value so it can be passed to row content,
    // which then reads the live state instead of a snapshot taken here.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState
    val context = LocalContext.current

    // The system back gesture goes to the same callback as the header's back arrow.
    BackHandler(onBack = onBack)

    // Each pair is the key sent to selectStatus and compared with state.status, followed by the
    // chip text; "all" is just another key here.
    val tabs = listOf("all" to "全部", "pending" to "待交票", "confirmed" to "已確認收票")

    Column(modifier = Modifier.fillMaxSize().background(BrandColors.SoftBg)) {
        PageHeader(title = "我的面交", onBack = onBack)
        // 狀態標籤
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip is highlighted only when state.status equals its key exactly, so a status
            // outside these three keys leaves no chip selected.
            tabs.forEach { (key, label) ->
                val selected = state.status == key
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (selected) BrandColors.Purple else Color.White)
                        .clickable { viewModel.selectStatus(key) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) Color.White else BrandColors.Purple,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        when {
            // Branch order matters: the spinner replaces the list only when there is nothing to
            // show, and loading with orders present falls through to the list.
            state.isLoading && state.orders.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp) }

            // An error takes over the screen only while the list is empty; an error with orders
            // present still shows the list.
            state.errorMessage != null && state.orders.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(text = state.errorMessage.orEmpty(), color = BrandColors.TextSecondary)
                TextButton(onClick = viewModel::reload) { Text("重試") }
            }

            // This branch is reached when there is no loading and no error to show but the list is
            // empty, for example when a status tab matches nothing.
            state.orders.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Text(text = "暫無面交訂單", color = BrandColors.TextSecondary) }

            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The list is read once so that the item count, keys, content types and row
                // content all use the same snapshot.
                val orders = state.orders
                // Keys come from each order's idText, so ids must be unique within the list,
                // because LazyColumn throws on duplicate keys.
                items(
                    orders.size,
                    key = FaceToFaceOrderKeyAt({ it.idText }, orders),
                    contentType = FaceToFaceOrderContentTypeAt(NoContentType, orders),
                ) { index -> FaceToFaceItemContent(orders, index, context, viewModel, uiState) }
            }
        }
    }
}

@Composable
internal fun FaceToFaceCard(
    dto: FaceToFaceOrderDto,
    confirming: Boolean,
    onCopy: (String) -> Unit,
    onConfirm: () -> Unit
) {
    // Confirmation is offered only for "shipped" and "ticket_issued", the same statuses that
    // statusLabel shows as pending handoff; "buyer_received" gets its label but no button.
    val canConfirm = dto.status == "shipped" || dto.status == "ticket_issued"
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 頭：訂單號 + 狀態
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A null order number leaves nothing after the label.
                Text(text = "訂單號：${dto.orderNo.orEmpty()}", color = BrandColors.TextSecondary, fontSize = 12.sp)
                Text(
                    text = statusLabel(dto.status),
                    color = BrandColors.Purple,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = dto.ticketTitle ?: "票務",
                color = BrandColors.TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The seller line is left out when the name is null, empty or only whitespace.
            if (!dto.sellerName.isNullOrBlank()) {
                Text("賣家：${dto.sellerName}", color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "數量：${dto.quantityCount} 張　金額：${dto.amountText}",
                color = BrandColors.TextPrimary,
                fontSize = 13.sp
            )
            if (!dto.seatCategory.isNullOrBlank()) {
                Text("座位：${dto.seatCategory}", color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
            // Both a null settings object and a blank address count as no meeting place, so the
            // line is skipped.
            val address = dto.faceToFaceSettings?.address?.takeIf { it.isNotBlank() }
            if (address != null) {
                Text("面交地點：$address", color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // 取票碼列
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(BrandColors.Purple.copy(alpha = 0.08f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("取票碼", color = BrandColors.TextSecondary, fontSize = 11.sp)
                    Text(
                        text = dto.pickupCode.orEmpty(),
                        color = BrandColors.Purple,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // With no pickup code an empty string is sent to onCopy, and the caller decides
                // what copying it means.
                TextButton(onClick = { onCopy(dto.pickupCode.orEmpty()) }) { Text("複製") }
            }
            if (canConfirm) {
                // The button is disabled while confirming is true, so repeated taps do not fire
                // onConfirm again until the flag clears.
                TextButton(onClick = onConfirm, enabled = !confirming) {
                    Text(if (confirming) "處理中…" else "✅ 已確認收票（釋放撥款進賣家待提領）")
                }
            }
        }
    }
}

/**
 * Unknown statuses are shown as they are, so "cancelled" displays "cancelled", while null or blank
 * shows "處理中".
 */
private fun statusLabel(status: String?): String = when (status) {
    "shipped", "ticket_issued" -> "待交票"
    "buyer_received" -> "已確認收票"
    "completed" -> "已完成"
    else -> status.orEmpty().ifBlank { "處理中" }
}
