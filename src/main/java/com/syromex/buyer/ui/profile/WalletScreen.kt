/*
 * Shows the buyer's wallet: a balance overview, a recharge or withdraw panel chosen by tab, and
 * the ledger history, all driven by one WalletViewModel state flow. Taps on this screen go to
 * view-model methods; pending payments come back through uiState.pendingPay and are opened by
 * CheckoutPayLauncher. When an app or browser payment starts, payReturnStore records it so a later
 * payReturn pair can be handed back to this screen. RechargeCard, WithdrawCard and LedgerRow are
 * stateless cards that the tab and ledger items render from state and callbacks. A local flag
 * swaps the whole screen for BankCardsScreen while cards are being managed.
 */
package com.syromex.buyer.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.BuyerWithdrawalDto
import com.syromex.buyer.data.remote.CheckoutPayMethods
import com.syromex.buyer.data.remote.ProfileMoney
import com.syromex.buyer.data.remote.WalletLedgerDto
import com.syromex.buyer.data.session.PayReturnTarget
import com.syromex.buyer.ui.checkout.CheckoutPayLauncher
import com.syromex.buyer.ui.checkout.CheckoutPayWebOverlay
import com.syromex.buyer.ui.checkout.PayLaunchResult
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Preset recharge amounts in whole HK dollars. Each one is shown as a chip and compared as text
 * with the amount field.
 */
private val quickAmounts = listOf(300, 600, 900, 1500, 3000)

@Composable
fun WalletScreen(
    onBack: () -> Unit,
    payReturn: Pair<String, String>? = null,
    onPayReturnConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The cast assumes the process Application is BuyerApplication. The repositories and
    // payReturnStore used below come from it.
    val app = context.applicationContext as BuyerApplication
    // The factory only matters the first time the view model is built for this owner. On later
    // recompositions the existing instance is returned, so the repositories are not injected
    // again.
    val vm: WalletViewModel = viewModel(
        factory = WalletViewModelFactory(app.profileRepository, app.checkoutRepository),
    )
    // The State object is kept as well as the delegated value because WalletRechargeItem and
    // WalletWithdrawItem take it directly. That way they read the current value rather than a
    // snapshot taken here.
    val uiState = vm.uiState.collectAsState()
    val state by uiState
    // The MutableState is held by itself so it can be handed to WalletWithdrawItem, which can then
    // flip it to open bank-card management. showBankCards below reads and writes the same state.
    val managingCards = remember { mutableStateOf(false) }
    var showBankCards by managingCards

    // This branch returns before BackHandler and the effects are registered. While cards are
    // managed, this screen's back handler and pay effects are not active. Leaving through onBack
    // clears the flag and reloads, so card changes show up in the withdraw panel.
    if (showBankCards) {
        BankCardsScreen(
            onBack = {
                showBankCards = false
                vm.reload()
            },
        )
        return
    }

    BackHandler(onBack = onBack)

    // Keyed on payReturn, so this runs again only when a new pair arrives. A null pair returns at
    // once. onPayReturnConsumed is called only after vm.handlePayReturn returns, so the caller can
    // clear the pair without the return being handled twice.
    LaunchedEffect(payReturn) {
        val (orderId, payMethod) = payReturn ?: return@LaunchedEffect
        vm.handlePayReturn(orderId, payMethod)
        onPayReturnConsumed()
    }

    // Keyed on pendingPay. Each new payload is launched once, and consumePendingPay is called
    // after every outcome, including failure. Every outcome except Failed marks the order as
    // awaiting resume with the WALLET target. That mark lets a later return from the payment app
    // or browser be routed back here.
    LaunchedEffect(state.pendingPay) {
        val payload = state.pendingPay ?: return@LaunchedEffect
        when (val result = CheckoutPayLauncher.launch(context, payload)) {
            PayLaunchResult.OpenedApp ->
                app.payReturnStore.markAwaitingResume(payload.orderId, payload.payMethod, PayReturnTarget.WALLET)
            is PayLaunchResult.OpenPayWeb -> {
                // The in-app web flow first gives the URL to the view model, which exposes it as
                // payWebUrl for the overlay at the end of this Box.
                vm.openPayWeb(result.url)
                app.payReturnStore.markAwaitingResume(payload.orderId, payload.payMethod, PayReturnTarget.WALLET)
            }
            is PayLaunchResult.OpenBrowser ->
                app.payReturnStore.markAwaitingResume(payload.orderId, payload.payMethod, PayReturnTarget.WALLET)
            PayLaunchResult.Failed ->
                Toast.makeText(context, "無法打開支付應用", Toast.LENGTH_LONG).show()
        }
        vm.consumePendingPay()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BrandColors.SoftBg),
        ) {
            PageHeader("我的錢包", onBack)

            // The branches are checked in order. The spinner only replaces content while loading
            // with an empty ledger, so a reload over existing rows keeps the list visible. The
            // full-page error only shows when there is no ledger and no known balance. Otherwise
            // an errorMessage does not hide the list.
            when {
                state.isLoading && state.ledger.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            color = BrandColors.Purple,
                            strokeWidth = 3.dp,
                        )
                    }
                }
                state.errorMessage != null && state.ledger.isEmpty() && state.wallet.availableBalance == null -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.errorMessage ?: "", color = BrandColors.TextSecondary)
                        // Retry uses the same reload path as leaving bank-card management.
                        TextButton(onClick = vm::reload) { Text("重試") }
                    }
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        item { WalletOverviewCard(state) }
                        item {
                            WalletToolbar(
                                showBankCards = false,
                                onRecharge = { vm.setTab(WalletTab.RECHARGE) },
                                onWithdraw = { vm.setTab(WalletTab.WITHDRAW) },
                            )
                        }
                        // Only the panel for the current tab is composed. Any tab value other than
                        // RECHARGE or WITHDRAW leaves this item empty.
                        item {
                            when {
                                state.tab == WalletTab.RECHARGE -> with(WalletRechargeItem(vm, uiState)) { Content() }
                                state.tab == WalletTab.WITHDRAW -> with(WalletWithdrawItem(vm, uiState, managingCards)) { Content() }
                            }
                        }
                        item {
                            Text(
                                "流水記錄",
                                color = BrandColors.TextPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }

                        // The empty-ledger text is shown whenever the list branch is reached with
                        // no rows, for example after a load that returned a balance but no
                        // entries.
                        if (state.ledger.isEmpty()) {
                            item {
                                Text(
                                    "暫無流水",
                                    color = BrandColors.TextSecondary,
                                    modifier = Modifier.padding(vertical = 16.dp),
                                )
                            }
                        } else {
                            // The list is captured once, so the count, the key and content-type
                            // lookups and the row content all index the same list during this
                            // composition.
                            val ledger = state.ledger
                            // Keys come from each entry's id as text. An entry with a null id maps
                            // to an empty string.
                            items(
                                ledger.size,
                                key = WalletItemKey({ it.id?.toString() ?: "" }, ledger),
                                contentType = WalletItemContentType(NoContentType, ledger),
                            ) { index -> with(WalletLedgerItem(ledger)) { Content(index) } }
                        }
                    }
                }
            }
        }

        // The overlay exists only while the view model holds a pay-web URL. Closing it goes
        // through closePayWeb rather than local state, so the URL and its visibility stay in the
        // view model.
        state.payWebUrl?.let { url ->
            CheckoutPayWebOverlay(
                url = url,
                visible = false,
                onClose = vm::closePayWeb,
            )
        }
    }
}

/**
 * Stateless recharge form. It renders the amount, the selected channel and the messages it is
 * given, and reports every edit and tap through its callbacks. The caller owns validation and
 * submission.
 */
@Composable
internal fun RechargeCard(
    amount: String,
    payChannel: String,
    recharging: Boolean,
    errorMessage: String?,
    successMessage: String?,
    onAmountChange: (String) -> Unit,
    onQuickAmount: (Int) -> Unit,
    onPayChannel: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("錢包充值", color = BrandColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "保證金為每張 HK\$300。充值成功後餘額即時入賬。",
                color = BrandColors.TextSecondary,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text("充值金額", color = BrandColors.TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(8.dp))
            // The Decimal keyboard only affects the input method. onAmountChange receives any text
            // typed or pasted, so the caller must parse and check it.
            OutlinedTextField(
                value = amount,
                onValueChange = onAmountChange,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                prefix = { Text("HK$") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = BrandColors.Purple,
                    focusedBorderColor = BrandColors.Purple,
                ),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected only when the field text equals the preset's digits exactly.
                // For example, "300" selects the 300 chip, but "300.0" or " 300" selects none.
                quickAmounts.forEach { value ->
                    AmountChip(
                        label = value.toString(),
                        selected = amount == value.toString(),
                        onClick = { onQuickAmount(value) },
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text("支付方式", color = BrandColors.TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Channels come from CheckoutPayMethods.all. The chip shows each method's name,
                // but selection and the callback use its value, so payChannel must hold a value,
                // not a name.
                CheckoutPayMethods.all.forEach { method ->
                    AmountChip(
                        label = method.name,
                        selected = payChannel == method.value,
                        onClick = { onPayChannel(method.value) },
                    )
                }
            }
            // Blank messages are treated like null, so an empty string from state shows no line
            // and no extra spacing.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(errorMessage, color = BrandColors.Danger, fontSize = 13.sp)
            }
            if (!successMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(successMessage, color = BrandColors.Purple, fontSize = 13.sp)
            }
            Spacer(modifier = Modifier.height(14.dp))
            // The button is disabled while a recharge is running, which stops repeated submissions
            // until the caller clears recharging.
            GradientButton(
                text = "立即充值",
                onClick = onSubmit,
                enabled = !recharging,
                loading = recharging,
                height = 46.dp,
            )
        }
    }
}

/**
 * Pill-shaped selectable label used for both amount and pay-channel chips.
 */
@Composable
private fun AmountChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) BrandColors.Purple else Color.White
    val textColor = if (selected) Color.White else BrandColors.TextSecondary
    // Modifier order matters here. Clipping comes before background so the fill is rounded. The
    // border is zero-width when selected, so only unselected chips get an outline. clickable comes
    // before padding, so the whole padded pill responds to taps.
    Text(
        text = label,
        color = textColor,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(
                width = if (selected) 0.dp else 1.dp,
                color = Color(0xFFE8E2F3),
                shape = RoundedCornerShape(20.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Withdraw form that derives a fee breakdown from state as it renders. Card selection, amount
 * edits, submission and card management are all passed back through callbacks.
 */
@Composable
internal fun WithdrawCard(
    state: WalletUiState,
    onSelectCard: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onManageCards: () -> Unit,
) {
    // Text that does not parse becomes 0.0, which hides the breakdown further down rather than
    // showing an error.
    val amount = state.withdrawAmount.toDoubleOrNull() ?: 0.0
    val fee = state.withdrawalFee
    // The fee is taken from what remains after the withdrawal, and any shortfall is subtracted
    // from the amount paid out. For example, with 500 available, 200 requested and a fee of 10:
    // 300 remains, the full 10 comes from it, 200 arrives and 290 is left. With 205 available: 5
    // remains, 5 is taken from it, the other 5 comes off the payout, so 195 arrives and 0 is left.
    val availableAfterHold = (state.availableAmount - amount).coerceAtLeast(0.0)
    val feeDeduct = minOf(fee, availableAfterHold)
    val accountCredit = (amount - (fee - feeDeduct).coerceAtLeast(0.0)).coerceAtLeast(0.0)
    val balanceAfter = (availableAfterHold - feeDeduct).coerceAtLeast(0.0)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "餘額提現",
                    color = BrandColors.TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onManageCards) { Text("銀行卡管理") }
            }
            Text(
                "最低提現 HK\$100。手續費按平台設定收取。",
                color = BrandColors.TextSecondary,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // With no saved cards the list is replaced by a prompt. The submit button is still
            // shown, so the caller has to reject a submit with no selected card.
            if (state.bankCards.isEmpty()) {
                Text("還沒有收款賬戶，請先新增。", color = BrandColors.TextSecondary, fontSize = 13.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A row is highlighted when its idText equals selectedCardId. Tapping reports
                    // that idText, so both must use the same id form.
                    state.bankCards.forEach { card ->
                        val id = card.idText
                        val selected = id == state.selectedCardId
                        // Only the last four characters of the account number are shown. For
                        // example, "12345678" becomes "5678", a shorter number is shown whole, and
                        // null shows nothing after the mask.
                        val last4 = card.accountNumber.orEmpty().takeLast(4)
                        val label = "${card.bankName.orEmpty()}  ****$last4"
                        Text(
                            text = label,
                            color = if (selected) Color.White else BrandColors.TextPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (selected) BrandColors.Purple else Color(0xFFF7F4FB))
                                .clickable { onSelectCard(id) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = state.withdrawAmount,
                onValueChange = onAmountChange,
                label = { Text("提現金額 HK\$") },
                prefix = { Text("HK$") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = BrandColors.Purple,
                    focusedBorderColor = BrandColors.Purple,
                ),
                shape = RoundedCornerShape(12.dp),
            )
            // The fee, the amount that arrives and the balance after withdrawal are only shown for
            // a positive parsed amount. Empty or invalid input shows none of them.
            if (amount > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "手續費 ${ProfileMoney.formatHkd(fee)}",
                    color = BrandColors.TextSecondary,
                    fontSize = 12.sp,
                )
                Text(
                    "實際到賬 ${ProfileMoney.formatHkd(accountCredit)}",
                    color = BrandColors.TextPrimary,
                    fontSize = 13.sp,
                )
                Text(
                    "提現後餘額 ${ProfileMoney.formatHkd(balanceAfter)}",
                    color = BrandColors.TextSecondary,
                    fontSize = 12.sp,
                )
            }
            if (!state.withdrawError.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.withdrawError, color = BrandColors.Danger, fontSize = 13.sp)
            }
            if (!state.withdrawMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.withdrawMessage, color = BrandColors.Purple, fontSize = 13.sp)
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Disabled and shown as loading while a withdrawal request is in flight.
            GradientButton(
                text = "申請提現",
                onClick = onSubmit,
                enabled = !state.withdrawing,
                loading = state.withdrawing,
                height = 46.dp,
            )
            // Past withdrawals are listed inside this card, under the form, only when there is at
            // least one.
            if (state.withdrawals.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "提現記錄",
                    color = BrandColors.TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                state.withdrawals.forEach { row ->
                    WithdrawalRow(row)
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * One past withdrawal: the requested and received amounts on the left and the status text on the
 * right, all preformatted by the record.
 */
@Composable
private fun WithdrawalRow(row: BuyerWithdrawalDto) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(row.amountText, color = BrandColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "到賬 ${row.actualText}",
                color = BrandColors.TextSecondary,
                fontSize = 12.sp,
            )
        }
        Text(
            row.statusText,
            color = BrandColors.Purple,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * One ledger entry. It shows the mapped type label, the trimmed time and an optional remark on the
 * left, and the signed amount with the balance after it on the right.
 */
@Composable
internal fun LedgerRow(row: WalletLedgerDto) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    bizTypeLabel(row.bizType),
                    color = BrandColors.TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // The T separator is swapped for a space and the text is cut to 16 characters. For
                // an ISO-style timestamp that leaves the date, hours and minutes. A null time
                // shows an empty line.
                Text(
                    (row.createdAt ?: "").replace("T", " ").take(16),
                    color = BrandColors.TextSecondary,
                    fontSize = 12.sp,
                )
                // A remark that is null or only whitespace adds no line.
                row.remark?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = BrandColors.TextSecondary, fontSize = 12.sp)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Only the exact direction "in" gets a plus sign and the success color. Any other
                // value, including null, is shown with a minus sign in the normal text color.
                Text(
                    directionPrefix(row.direction) + row.amountText,
                    color = if (row.direction == "in") BrandColors.Success else BrandColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "餘額 ${row.availableAfterText}",
                    color = BrandColors.TextSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Maps known business types to display labels. The short and long forms of unfreeze and forfeit
 * share labels. An unknown type is shown as its raw text, and a null or blank type falls back to
 * the generic ledger label.
 */
private fun bizTypeLabel(type: String?): String = when (type) {
    "recharge" -> "充值入賬"
    "freeze_deposit" -> "凍結保證金"
    "unfreeze_deposit" -> "解凍保證金"
    "forfeit_deposit" -> "沒收保證金"
    "pay_balance" -> "支付尾款"
    "refund" -> "退款"
    "unfreeze" -> "解凍保證金"
    "forfeit" -> "沒收保證金"
    else -> type.orEmpty().ifBlank { "流水" }
}

/**
 * Any direction other than "in" is treated as outgoing, so unexpected or missing values are shown
 * with a minus sign.
 */
private fun directionPrefix(direction: String?): String =
    if (direction == "in") "+" else "-"
