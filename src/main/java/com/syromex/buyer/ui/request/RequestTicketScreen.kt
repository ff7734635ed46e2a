package com.syromex.buyer.ui.request

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Smart-matching ticket requests: the form, its confirm page, the waiting page of one demand and
 * the list of the buyer's demands. Back walks up the pages before leaving the screen.
 */
@Composable
fun RequestTicketScreen(onBack: () -> Unit, onRequestAuth: () -> Unit) {
    val application = LocalContext.current.applicationContext as BuyerApplication
    val viewModel: RequestTicketViewModel = viewModel(
        factory = RequestTicketViewModelFactory(application.smartMatchingRepository, application.sessionStore),
    )
    val state by viewModel.uiState.collectAsState()
    val session by application.sessionStore.session.collectAsState()
    val back = { if (!viewModel.onBackFromPage()) onBack() }
    BackHandler(onBack = back)
    LaunchedEffect(state.showLoginPrompt) { if (viewModel.consumeLoginPrompt()) onRequestAuth() }
    LaunchedEffect(session.isLoggedIn) { if (session.isLoggedIn) viewModel.onLoginCompleted() }
    val context = LocalContext.current
    LaunchedEffect(state.actionMessage) {
        if (state.actionMessage.isNotBlank()) {
            Toast.makeText(context, state.actionMessage, Toast.LENGTH_SHORT).show()
            viewModel.clearActionMessage()
        }
    }

    Column(Modifier.fillMaxSize()) {
        PageHeader(
            title = when (state.page) {
                RequestTicketPage.FORM -> "立即求票"
                RequestTicketPage.CONFIRM -> "確認求票"
                RequestTicketPage.WAITING -> "求票進度"
                RequestTicketPage.MY_REQUESTS -> "我的求票"
            },
            onBack = back,
        )
        when (state.page) {
            RequestTicketPage.FORM -> RequestForm(state, viewModel, application)
            RequestTicketPage.CONFIRM -> RequestConfirm(state, viewModel, application)
            RequestTicketPage.WAITING -> RequestWaiting(state, viewModel, application)
            RequestTicketPage.MY_REQUESTS -> MyRequests(state, viewModel, application)
        }
    }

    if (state.showBalancePrompt) {
        AlertDialog(
            onDismissRequest = remember(viewModel) { DismissBalancePromptAction(viewModel) },
            title = { Text("錢包餘額不足") },
            text = {
                // A balance payment (尾款) short of funds gives the server's message; the deposit figures are a new request's.
                Text(
                    if (state.page == RequestTicketPage.WAITING) state.waitingError
                    else "需要保證金 HKD ${"%.2f".format(state.requiredDeposit)}，可用餘額 HKD ${"%.2f".format(state.walletAvailable ?: 0.0)}。請先到錢包充值。",
                )
            },
            confirmButton = { TextButton(onClick = remember(viewModel) { AcknowledgeBalancePromptAction(viewModel) }) { Text("知道了") } },
        )
    }
    if (state.confirmCancel) {
        AlertDialog(
            onDismissRequest = remember(viewModel) { DismissCancelDemandDialogAction(viewModel) },
            title = { Text("確認取消求票？") },
            text = { Text("取消後保證金將解凍退回錢包。") },
            confirmButton = { TextButton(onClick = remember(viewModel) { ConfirmCancelDemandAction(viewModel) }) { Text("確認取消") } },
            dismissButton = { TextButton(onClick = remember(viewModel) { DismissCancelDemandDialogAction(viewModel) }) { Text("返回") } },
        )
    }
    if (state.confirmPay) {
        AlertDialog(
            onDismissRequest = remember(viewModel) { DismissPayBalanceDialogAction(viewModel) },
            title = { Text("確認支付尾款？") },
            text = { Text("尾款 HKD ${"%.2f".format(state.waitingDemand?.balanceDue ?: 0.0)} 將從錢包扣除。") },
            confirmButton = { TextButton(onClick = remember(viewModel) { ConfirmPayBalanceAction(viewModel) }) { Text("確認支付") } },
            dismissButton = { TextButton(onClick = remember(viewModel) { DismissPayBalanceDialogAction(viewModel) }) { Text("返回") } },
        )
    }
}

@Composable
private fun RequestForm(state: RequestTicketUiState, viewModel: RequestTicketViewModel, application: BuyerApplication) {
    val repository = application.smartMatchingRepository
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(
            "我的求票",
            color = BrandColors.Purple,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.End).padding(horizontal = 16.dp).clickable(onClick = viewModel::openMyRequests),
        )
        FormCard("選擇演出") {
            OutlinedTextField(
                value = state.keyword,
                onValueChange = remember(viewModel) { KeywordChangeHandler(viewModel) },
                label = { Text("搜尋演出") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) viewModel.openSearch() },
            )
            if (state.isLoadingTickets) CircularProgressIndicator(Modifier.padding(8.dp), color = BrandColors.Purple)
            if (state.searchOpen) {
                state.filteredTickets.forEach { ticket ->
                    Text(
                        ticket.displayTitle,
                        color = BrandColors.TextPrimary,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.selectTicket(ticket) }.padding(vertical = 8.dp),
                    )
                }
            }
            state.selectedTicket?.let { ticket ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已選：${ticket.displayTitle}", color = BrandColors.TextPrimary, modifier = Modifier.weight(1f))
                    TextButton(onClick = remember(viewModel) { ClearTicketAction(viewModel) }) { Text("清除") }
                }
            }
        }
        FormCard("場次 / 日期") { EventTimeChipsContent(state, viewModel, application) }
        val zones = state.options?.zones.orEmpty()
        if (zones.isNotEmpty()) {
            FormCard("心儀區域（可多選）") {
                val onToggle = remember(viewModel) { ToggleZoneHandler(viewModel) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    zones.forEach { zone ->
                        FilterChip(selected = zone in state.selectedZones, onClick = { onToggle(zone) }, label = { Text(zone) })
                    }
                }
            }
        }
        FormCard("票檔") {
            val tiers = repository.priceOptionNames(state.options)
            ChipRow(tiers.map { it to it }, state.priceTier, remember(viewModel) { SelectTierHandler(viewModel) })
        }
        FormCard("數量與座位") {
            OutlinedTextField(
                value = state.quantityText,
                onValueChange = remember(viewModel) { QuantityChangeHandler(viewModel) },
                label = { Text("購買數量") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            ChipRow(
                listOf("single", "pair", "four_in_row", "two_pairs").map { repository.seatGroupLabel(it) to it },
                state.seatGroup,
                remember(viewModel) { SelectSeatGroupHandler(viewModel) },
            )
            CheckRow("接受 2+2", state.acceptTwoPairs, remember(viewModel) { AcceptTwoPairsHandler(viewModel) })
            CheckRow("接受單丁", state.acceptSingle, remember(viewModel) { AcceptSingleHandler(viewModel) })
            CheckRow("優先電子票", state.preferElectronic, remember(viewModel) { PreferElectronicHandler(viewModel) })
            CheckRow("必須連座", state.needConsecutive, remember(viewModel) { NeedConsecutiveHandler(viewModel) })
        }
        FormCard("每張預算（HKD）") {
            OutlinedTextField(
                value = state.budgetText,
                onValueChange = remember(viewModel) { BudgetChangeHandler(viewModel) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) viewModel.onBudgetBlur() },
            )
            HintText(state.budgetHint, BrandColors.TextSecondary)
            HintText(state.budgetWarn, BrandColors.Pink)
            HintText(state.budgetError, BrandColors.Danger)
        }
        FormCard("聯絡資料") {
            FormField("聯絡人姓名", state.contactName, remember(viewModel) { ContactNameChangeHandler(viewModel) })
            Row {
                OutlinedTextField(
                    value = state.phoneCode,
                    onValueChange = remember(viewModel) { PhoneCodeChangeHandler(viewModel) },
                    label = { Text("國碼") },
                    singleLine = true,
                    modifier = Modifier.width(96.dp),
                )
                Spacer(Modifier.width(8.dp))
                FormField("手機號碼", state.contactPhone, remember(viewModel) { ContactPhoneChangeHandler(viewModel) })
            }
            FormField("地址", state.contactAddress, remember(viewModel) { ContactAddressChangeHandler(viewModel) })
            FormField("備註（選填）", state.remark, remember(viewModel) { RemarkChangeHandler(viewModel) })
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            CheckRow("同意買家配票保證金機制及私隱政策", state.termsAgreed, remember(viewModel) { TermsAgreedHandler(viewModel) })
            HintText(state.loginHint, BrandColors.TextSecondary)
            Text("保證金：HKD ${"%.2f".format(state.depositTotal)}", color = BrandColors.TextPrimary, fontWeight = FontWeight.Bold)
            HintText(state.formError, BrandColors.Danger)
            Spacer(Modifier.height(8.dp))
            GradientButton(text = "下一步", onClick = viewModel::goConfirm)
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun RequestConfirm(state: RequestTicketUiState, viewModel: RequestTicketViewModel, application: BuyerApplication) {
    val repository = application.smartMatchingRepository
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        FormCard("確認求票資料") {
            ConfirmRow("演出", state.selectedTicket?.displayTitle.orEmpty())
            ConfirmRow("場次", repository.formatEventLabel(state.selectedEventTime))
            ConfirmRow("心儀區域", state.selectedZones.joinToString("、").ifBlank { "不限" })
            ConfirmRow("票檔", state.priceTier)
            ConfirmRow("數量", "${state.quantity} 張")
            ConfirmRow("座位", repository.seatGroupLabel(state.seatGroup))
            ConfirmRow("每張預算", "HKD ${state.budgetText}")
            ConfirmRow("聯絡人", state.contactName)
            ConfirmRow("電話", "${state.phoneCode} ${state.contactPhone}")
            ConfirmRow("地址", state.contactAddress)
            ConfirmRow("保證金", "HKD ${"%.2f".format(state.depositTotal)}")
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            HintText(state.formError, BrandColors.Danger)
            GradientButton(text = "確認提交求票", onClick = viewModel::submitDemand, loading = state.submitting)
        }
    }
}

@Composable
private fun RequestWaiting(state: RequestTicketUiState, viewModel: RequestTicketViewModel, application: BuyerApplication) {
    val demand = state.waitingDemand
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (demand == null) {
            if (state.waitingLoading) CircularProgressIndicator(Modifier.padding(24.dp), color = BrandColors.Purple)
        } else {
            FormCard(demand.ticketTitle.ifBlank { "求票 " + demand.demandNo }) {
                StatusBadge(application.smartMatchingRepository.statusLabel(demand.status), demand.status)
                Spacer(Modifier.height(6.dp))
                ConfirmRow("單號", demand.demandNo.ifBlank { demand.id })
                ConfirmRow("場次", demand.eventTimeLabel.ifBlank { demand.eventTime })
                ConfirmRow("票區", demand.zone)
                ConfirmRow("數量", "${demand.quantity} 張")
                ConfirmRow("保證金", "HKD " + "%.2f".format(demand.depositTotal))
                if (demand.balanceDue > 0) ConfirmRow("尾款", "HKD " + "%.2f".format(demand.balanceDue))
                HintText(demand.matchHint, BrandColors.Purple)
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                if (demand.balanceDue > 0) {
                    GradientButton(text = "支付尾款", onClick = viewModel::askPay, loading = state.waitingLoading)
                    Spacer(Modifier.height(8.dp))
                }
                TextButton(onClick = viewModel::askCancel, modifier = Modifier.fillMaxWidth()) { Text("取消求票", color = BrandColors.Danger) }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            HintText(state.waitingError, BrandColors.Danger)
        }
    }
}

@Composable
private fun MyRequests(state: RequestTicketUiState, viewModel: RequestTicketViewModel, application: BuyerApplication) {
    val items = state.filteredRequests
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            ChipRow(
                listOf("全部", "待賣家接單", "待付款", "配票中", "其他").zip(RequestListFilter.entries.map { it.name }),
                state.listFilter.name,
            ) { viewModel.setListFilter(RequestListFilter.valueOf(it)) }
        }
        HintText(state.myRequestsError, BrandColors.Danger)
        when {
            state.myRequestsLoading -> CircularProgressIndicator(Modifier.padding(24.dp), color = BrandColors.Purple)
            items.isEmpty() -> Text("暫無求票記錄", color = BrandColors.TextSecondary, modifier = Modifier.padding(24.dp))
            else -> {
                val itemContent = RequestListItemContent(items, application, viewModel)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = items.size,
                        key = RequestListItemKey({ it.id }, items),
                        contentType = RequestListContentType({ "demand" }, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, color = BrandColors.TextPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun HintText(text: String, color: Color) {
    if (text.isNotBlank()) Text(text, color = color, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
}
