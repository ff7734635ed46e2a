package com.syromex.buyer.ui.checkout

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.syromex.buyer.data.remote.CheckoutPayMethods
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.data.repository.PayLaunchPayload
import com.syromex.buyer.data.session.PayReturnStore
import com.syromex.buyer.data.session.PayReturnTarget
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 收銀台：票務與價格、交票方式與收件資料、優惠碼、支付方式，提交後建立訂單並喚起支付。
 */
@Composable
fun CheckoutScreen(
    args: CheckoutArgs,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BuyerApplication
    val vm: CheckoutViewModel = viewModel(
        key = "checkout-$args",
        factory = CheckoutViewModelFactory(app.checkoutRepository, args),
    )
    val state by vm.uiState.collectAsState()
    var showAddresses by remember { mutableStateOf(false) }

    LaunchedEffect(state.toastMessage) {
        val message = state.toastMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        vm.consumeToast()
    }

    // An expired session leaves the cashier so the buyer can log in again.
    LaunchedEffect(state.needRelogin) {
        if (!state.needRelogin) return@LaunchedEffect
        state.errorMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        vm.consumeNeedRelogin()
        onBack()
    }

    // As in WalletScreen: every outcome but Failed waits for the return, routed to the result page.
    LaunchedEffect(state.pendingPay) {
        val payload = state.pendingPay ?: return@LaunchedEffect
        launchPayForResult(context, app.payReturnStore, payload) { vm.openPayWeb(it.url, it.useWechatUserAgent) }
        vm.consumePendingPay()
    }

    if (showAddresses) {
        AddressesScreen(
            selectedAddressId = state.selectedAddressId,
            onBack = {
                showAddresses = false
                vm.reloadAddresses()
            },
            onSelect = vm::selectAddress,
        )
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            PageHeader("收銀台", onBack)
            when {
                state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                }
                state.inventory == null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(state.errorMessage.orEmpty(), color = BrandColors.TextSecondary)
                    TextButton(onClick = vm::load) { Text("重試") }
                }
                else -> {
                    CheckoutBody(
                        state = state,
                        vm = vm,
                        onOpenAddresses = { showAddresses = true },
                        modifier = Modifier.weight(1f),
                    )
                    SubmitBar(state, vm::submitPay)
                }
            }
        }
        state.payWebUrl?.let { url ->
            CheckoutPayWebOverlay(url = url, onClose = vm::closePayWeb)
        }
    }
}

@Composable
private fun CheckoutBody(
    state: CheckoutUiState,
    vm: CheckoutViewModel,
    onOpenAddresses: () -> Unit,
    modifier: Modifier,
) {
    val inventory = state.inventory ?: return
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Section("演出") {
            Text(
                state.ticket?.displayTitle.orEmpty().ifBlank { "—" },
                color = BrandColors.TextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            Text(
                if (state.eventExpanded) "收起" else "展開詳情",
                modifier = Modifier.clickable(onClick = vm::toggleEventExpanded).padding(vertical = 4.dp),
                color = BrandColors.Purple,
                fontSize = 13.sp,
            )
            if (state.eventExpanded) {
                Line("場次", state.eventTime.ifBlank { "—" })
                Line("場館", state.ticket?.venueText.orEmpty().ifBlank { "—" })
                state.ticket?.purchaseNotice?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = BrandColors.TextSecondary, fontSize = 12.sp)
                }
            }
        }
        Section("門票") {
            Line("區域", TicketInventoryDisplay.zoneLine(inventory))
            Line("座位", TicketInventoryDisplay.rowSeatLine(inventory).ifBlank { "—" })
            Line("票種", TicketInventoryDisplay.ticketTypeLabel(inventory.ticketType).ifBlank { "—" })
            Line("單價", state.unitPriceLabel)
            Line("數量", "${state.quantity} 張")
            Line("交票方式", state.effectiveDeliveryMethodDisplay.ifBlank { "—" })
        }
        if (state.needsShippingSection) {
            Section("收件資料") {
                val address = state.selectedAddress
                if (address == null) {
                    Text("請先新增收件資料", color = BrandColors.TextSecondary, fontSize = 13.sp)
                } else {
                    Text(address.receiverName.orEmpty(), color = BrandColors.TextPrimary, fontWeight = FontWeight.SemiBold)
                    Text(address.phoneDisplay, color = BrandColors.TextSecondary, fontSize = 13.sp)
                    Text(address.displayLine, color = BrandColors.TextSecondary, fontSize = 13.sp)
                }
                TextButton(onClick = onOpenAddresses) {
                    Text(if (address == null) "新增收件資料" else "選擇收件資料", color = BrandColors.Purple)
                }
            }
        }
        Section("優惠碼") {
            if (state.appliedPromo.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已套用：${state.appliedPromo}", modifier = Modifier.weight(1f), color = BrandColors.Success)
                    TextButton(onClick = vm::removePromo, enabled = !state.applyingPromo) { Text("移除") }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.promoInput,
                        onValueChange = vm::updatePromoInput,
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("輸入優惠碼") },
                    )
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = vm::applyPromo, enabled = !state.applyingPromo) {
                        Text(if (state.applyingPromo) "套用中" else "套用")
                    }
                }
            }
        }
        Section("支付方式") {
            CheckoutPayMethods.all.forEach { pm ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { vm.selectPayMethod(pm.value) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = pm.value == state.selectedPayMethod,
                        onClick = { vm.selectPayMethod(pm.value) },
                        colors = RadioButtonDefaults.colors(selectedColor = BrandColors.Purple),
                    )
                    Text(pm.name, color = BrandColors.TextPrimary, fontSize = 14.sp)
                }
            }
        }
        Section("價格明細") {
            val pricing = state.pricing
            if (pricing == null) {
                Text("暫未取得價格", color = BrandColors.TextSecondary, fontSize = 13.sp)
            } else {
                Line("門票小計", TicketInventoryDisplay.moneyHkd(pricing.ticketSubtotal))
                pricing.promotionDiscountAmount?.takeIf { it > 0 }?.let {
                    Line("優惠折扣", "-${TicketInventoryDisplay.moneyHkd(it)}")
                }
                pricing.vipDiscountAmount?.takeIf { it > 0 }?.let {
                    Line("VIP 折扣", "-${TicketInventoryDisplay.moneyHkd(it)}")
                }
                Line("服務費", TicketInventoryDisplay.moneyHkd(pricing.serviceFee))
                if (pricing.shippingApplicable == true) {
                    Line("運費", TicketInventoryDisplay.moneyHkd(pricing.shippingFee))
                }
                Line("合計", TicketInventoryDisplay.moneyHkd(pricing.total))
            }
        }
    }
}

@Composable
private fun SubmitBar(state: CheckoutUiState, onSubmit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            TicketInventoryDisplay.moneyHkd(state.pricing?.total),
            modifier = Modifier.weight(1f),
            color = BrandColors.Pink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        GradientButton(
            text = "立即支付",
            onClick = onSubmit,
            modifier = Modifier.width(160.dp),
            enabled = !state.submitting,
            loading = state.submitting,
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFF0ECF6), RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(title, color = BrandColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
private fun Line(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = BrandColors.TextSecondary, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(value, color = BrandColors.TextPrimary, fontSize = 13.sp)
    }
}

/**
 * Launches a created order's payment (app, browser or the in-app web page). Every outcome but
 * Failed waits for the return, which BuyerApp routes to the result page.
 */
internal fun launchPayForResult(
    context: Context,
    payReturnStore: PayReturnStore,
    payload: PayLaunchPayload,
    openPayWeb: (PayLaunchResult.OpenPayWeb) -> Unit,
) {
    when (val result = CheckoutPayLauncher.launch(context, payload)) {
        PayLaunchResult.OpenedApp, is PayLaunchResult.OpenBrowser ->
            payReturnStore.markAwaitingResume(payload.orderId, payload.payMethod, PayReturnTarget.RESULT)
        is PayLaunchResult.OpenPayWeb -> {
            openPayWeb(result)
            payReturnStore.markAwaitingResume(payload.orderId, payload.payMethod, PayReturnTarget.RESULT)
        }
        PayLaunchResult.Failed ->
            Toast.makeText(context, "無法打開支付應用", Toast.LENGTH_LONG).show()
    }
}
