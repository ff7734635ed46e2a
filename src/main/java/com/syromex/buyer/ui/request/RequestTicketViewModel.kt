/*
 * Drives a ticket-request flow across four pages held in one RequestTicketUiState: a form, a
 * confirmation page, a waiting page for one demand, and a list of the user's demands. UI events
 * call the public methods. These update the state flow synchronously and launch repository calls
 * in viewModelScope, whose results are copied back into the same state. A request must pass form
 * validation, a strict budget check and a login check before the confirmation page opens. It then
 * passes a wallet balance check before the demand is created and the waiting page opens. The
 * waiting page refetches its demand every ten seconds through one poll job, which stops on back
 * navigation, after a cancel and when the model is cleared.
 */
package com.syromex.buyer.ui.request

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.AnyValues
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.CreateSmDemandRequest
import com.syromex.buyer.data.remote.MatchMarketPriceDto
import com.syromex.buyer.data.remote.MatchTicketDto
import com.syromex.buyer.data.repository.SM_DEPOSIT_PER_TICKET
import com.syromex.buyer.data.repository.SmartMatchingRepository
import com.syromex.buyer.data.session.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Takes the repository for all network work and the session store for login checks. Screens can
 * only read uiState, because the mutable flow is private.
 */
class RequestTicketViewModel(
    private val repository: SmartMatchingRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {

    /**
     * Single source of truth for all four pages. Every change goes through update with copy, so
     * fields that are not named keep their values.
     */
    private val _uiState = MutableStateFlow(RequestTicketUiState())
    val uiState: StateFlow<RequestTicketUiState> = _uiState.asStateFlow()

    /**
     * At most one polling loop exists, because startPolling cancels this job before replacing it
     * and stopPolling clears it.
     */
    private var pollJob: Job? = null

    init {
        // Tickets load and contact fields prefill as soon as the model is created.
        reloadTickets()
        preloadContact()
    }

    /**
     * 處理返回鍵：子頁回上一層（確認頁→表單、等待頁→我的求票、我的求票→表單），
     * 表單頁回傳 false。
     */
    fun onBackFromPage(): Boolean {
        return when (_uiState.value.page) {
            RequestTicketPage.CONFIRM -> {
                _uiState.update { it.copy(page = RequestTicketPage.FORM, formError = "") }
                true
            }

            RequestTicketPage.WAITING -> {
                // Polling is cancelled before leaving, so the loop stops refetching a demand that
                // is no longer shown. The list is then reloaded to pick up any status change.
                stopPolling()
                _uiState.update { it.copy(page = RequestTicketPage.MY_REQUESTS) }
                loadMyRequests()
                true
            }

            RequestTicketPage.MY_REQUESTS -> {
                _uiState.update { it.copy(page = RequestTicketPage.FORM) }
                true
            }

            RequestTicketPage.FORM -> false
        }
    }

    fun openMyRequests() {
        // Guest users stay on the current page with an error and a login prompt, instead of seeing
        // an empty list.
        if (!sessionStore.current.isLoggedIn) {
            _uiState.update {
                it.copy(
                    formError = "查看我的求票前請先登入買家賬號",
                    showLoginPrompt = true,
                )
            }
            return
        }
        _uiState.update { it.copy(page = RequestTicketPage.MY_REQUESTS) }
        loadMyRequests()
    }

    fun setListFilter(filter: RequestListFilter) {
        _uiState.update { it.copy(listFilter = filter) }
    }

    fun onKeywordChange(value: String) {
        // Typing reopens the search even after a ticket was chosen. The selected ticket itself
        // stays unchanged until selectTicket or clearTicket runs.
        _uiState.update { it.copy(keyword = value, searchOpen = true) }
    }

    fun openSearch() {
        _uiState.update { it.copy(searchOpen = true) }
    }

    fun closeSearch() {
        _uiState.update { it.copy(searchOpen = false) }
    }

    fun selectTicket(ticket: MatchTicketDto) {
        // All choices that depend on the previous ticket are reset, so stale event times, tiers,
        // zones and budgets cannot be submitted with the new one.
        _uiState.update {
            it.copy(
                selectedTicket = ticket,
                keyword = ticket.displayTitle,
                searchOpen = false,
                selectedEventTime = "",
                priceTier = "",
                budgetText = "",
                budgetHint = "請先選擇票檔",
                budgetWarn = "",
                budgetError = "",
                formError = "",
                selectedZones = emptyList(),
            )
        }
        // No event time is passed, so loadOptions falls back to the first event time the server
        // returns.
        loadOptions(ticket.idText)
    }

    fun clearTicket() {
        _uiState.update {
            it.copy(
                selectedTicket = null,
                keyword = "",
                selectedEventTime = "",
                options = null,
                priceTier = "",
                budgetText = "",
                formError = "",
                selectedZones = emptyList(),
            )
        }
    }

    fun selectDate(eventTime: String) {
        // Read before the update. Without a selected ticket, only the date is stored and no
        // options load.
        val ticketId = _uiState.value.selectedTicket?.idText.orEmpty()
        _uiState.update {
            it.copy(
                selectedEventTime = eventTime,
                formError = "",
            )
        }
        // Reloading for the date also re-runs the init budget, which replaces any budget already
        // typed.
        if (ticketId.isNotBlank()) loadOptions(ticketId, eventTime)
    }

    fun toggleZone(zone: String) {
        _uiState.update {
            val current = it.selectedZones
            // Adds the zone if it is absent and removes it if present. Repeated taps therefore
            // alternate, and toggling never creates duplicates.
            val next = if (zone in current) current - zone else current + zone
            it.copy(selectedZones = next)
        }
    }

    fun selectTier(tier: String) {
        _uiState.update { it.copy(priceTier = tier, formError = "") }
        // A new tier changes the reference range, so the budget is prefilled again from it.
        applyBudget("init")
    }

    fun onQuantityChange(value: String) {
        // Non-digits are dropped and at most four digits are kept. For example, "12a345" becomes
        // "1234".
        val digits = value.filter { ch -> ch.isDigit() }.take(4)
        _uiState.update { it.copy(quantityText = digits) }
    }

    fun selectSeatGroup(value: String) {
        _uiState.update { it.copy(seatGroup = value) }
    }

    fun onBudgetChange(value: String) {
        val cleaned = value.filter { ch -> ch.isDigit() || ch == '.' }
        _uiState.update { it.copy(budgetText = cleaned) }
        // Input mode only refreshes the hint and warning, so a partly typed number shows no error.
        applyBudget("input")
    }

    fun onBudgetBlur() {
        applyBudget("blur")
    }

    fun setAcceptTwoPairs(value: Boolean) {
        _uiState.update { it.copy(acceptTwoPairs = value) }
    }

    fun setAcceptSingle(value: Boolean) {
        _uiState.update { it.copy(acceptSingle = value) }
    }

    fun setPreferElectronic(value: Boolean) {
        _uiState.update { it.copy(preferElectronic = value) }
    }

    fun setNeedConsecutive(value: Boolean) {
        _uiState.update { it.copy(needConsecutive = value) }
    }

    fun setTermsAgreed(value: Boolean) {
        _uiState.update { it.copy(termsAgreed = value) }
    }

    fun onContactNameChange(value: String) {
        _uiState.update { it.copy(contactName = value) }
    }

    fun onPhoneCodeChange(value: String) {
        _uiState.update { it.copy(phoneCode = value) }
    }

    fun onContactPhoneChange(value: String) {
        // Only digits are kept here; the dialling code is stored separately in phoneCode.
        _uiState.update { it.copy(contactPhone = value.filter { ch -> ch.isDigit() }) }
    }

    fun onContactAddressChange(value: String) {
        _uiState.update { it.copy(contactAddress = value) }
    }

    fun onRemarkChange(value: String) {
        _uiState.update { it.copy(remark = value) }
    }

    fun dismissDialogs() {
        // Clears every dialog flag at once and leaves the page and form data untouched.
        _uiState.update {
            it.copy(
                showLoginPrompt = false,
                showBalancePrompt = false,
                confirmCancel = false,
                confirmPay = false,
            )
        }
    }

    /** 前往確認頁（先驗表單欄位 + 預算） */
    fun goConfirm() {
        // Checks run in a fixed order and stop at the first failure: required fields, then the
        // strict budget check, then login.
        val formError = validateForm()
        if (formError.isNotBlank()) {
            _uiState.update { it.copy(formError = formError) }
            return
        }
        // Runs synchronously, so the state read next already holds the blur result.
        applyBudget("blur")
        val current = _uiState.value
        if (current.budgetError.isNotBlank()) {
            _uiState.update { it.copy(formError = current.budgetError) }
            return
        }
        // Login is checked last, so a guest first sees every form and budget problem.
        if (!sessionStore.current.isLoggedIn) {
            // 未登入 → 提示並彈出登入 dialog
            _uiState.update {
                it.copy(formError = "提交求票前須登入買家賬號", showLoginPrompt = true)
            }
            return
        }
        _uiState.update { it.copy(page = RequestTicketPage.CONFIRM, formError = "") }
    }

    fun submitDemand() {
        // A guest never reaches the wallet call; only the login dialog is raised.
        if (!sessionStore.current.isLoggedIn) {
            _uiState.update { it.copy(showLoginPrompt = true) }
            return
        }
        val current = _uiState.value
        // The required fee is quantity times 300.0. For example, 3 tickets need 900.0. The same
        // figure is stored in requiredDeposit so the insufficient-balance dialog can show it.
        val fee = current.quantity * SM_DEPOSIT_PER_TICKET

        // 先刷新錢包比對，餘額不足直接顯示餘額不足 dialog、不呼叫 createDemand；
        // 餘額足才真正建立求票。
        _uiState.update { it.copy(submitting = true, formError = "", requiredDeposit = fee) }
        // submitting is set before launch and cleared by the callbacks below. This lets the screen
        // block repeated taps while the wallet and create calls run.
        viewModelScope.launch {
            runCatching { repository.loadWallet() }
                .onSuccess { wallet ->
                    val balance = AnyValues.moneyOrZero(wallet.availableBalance)
                    _uiState.update { it.copy(walletAvailable = balance) }
                    // The tiny margin absorbs floating-point error. A balance of 900.0 against a
                    // fee of 900.0 proceeds, while 899.99 opens the balance dialog without calling
                    // createDemand.
                    if (balance + 0.000000001 < fee) {
                        _uiState.update {
                            it.copy(
                                submitting = false,
                                showBalancePrompt = true,
                                requiredDeposit = fee,
                            )
                        }
                    } else {
                        // 餘額足夠 → 真正建立求票
                        createDemand()
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // An expired session becomes a login prompt rather than a text error.
                        if (ApiErrorParser.isSessionExpired(e)) {
                            it.copy(submitting = false, showLoginPrompt = true)
                        } else {
                            it.copy(submitting = false, formError = ApiErrorParser.fromThrowable(e))
                        }
                    }
                }
        }
    }

    fun consumeLoginPrompt(): Boolean {
        // Works as a one-shot event: the first caller sees true and clears the flag, and later
        // calls return false until the flag is set again.
        val show = _uiState.value.showLoginPrompt
        if (show) _uiState.update { it.copy(showLoginPrompt = false) }
        return show
    }

    fun onLoginCompleted() {
        // Only contact fields that are still blank get filled, so anything the user already typed
        // is kept.
        preloadContact()
        if (_uiState.value.page == RequestTicketPage.CONFIRM) {
            // 登入後不自動提交，只提示請再點確認提交
            _uiState.update { it.copy(formError = "登入成功。請再點「確認提交求票」，系統會先檢查錢包餘額。") }
        }
    }

    /** 以 demand id 直接進等待頁 */
    fun openWaiting(demandId: String) {
        // Another demand's details are dropped, so the page shows loading and cancel or pay cannot act on them.
        _uiState.update {
            it.copy(page = RequestTicketPage.WAITING, waitingError = "", waitingDemand = it.waitingDemand?.takeIf { d -> d.id == demandId })
        }
        loadWaiting(demandId, startPoll = true)
    }

    fun askCancel() {
        _uiState.update { it.copy(confirmCancel = true) }
    }

    fun askPay() {
        _uiState.update { it.copy(confirmPay = true) }
    }

    fun confirmCancelDemand() {
        // Without a loaded demand there is nothing to cancel, so the call does nothing.
        val id = _uiState.value.waitingDemand?.id.orEmpty()
        if (id.isBlank()) return
        _uiState.update { it.copy(confirmCancel = false, waitingLoading = true) }
        viewModelScope.launch {
            runCatching { repository.cancelDemand(id) }
                .onSuccess {
                    // The cancelled demand no longer needs watching, so polling stops before the
                    // list page opens and reloads.
                    stopPolling()
                    _uiState.update {
                        it.copy(
                            waitingLoading = false,
                            page = RequestTicketPage.MY_REQUESTS,
                            actionMessage = "已取消，保證金已解凍退回錢包",
                        )
                    }
                    loadMyRequests()
                }
                .onFailure { e -> _uiState.update { it.copy(waitingLoading = false, waitingError = ApiErrorParser.fromThrowable(e)) } }
        }
    }

    fun confirmPayBalance() {
        val id = _uiState.value.waitingDemand?.id.orEmpty()
        if (id.isBlank()) return
        _uiState.update { it.copy(confirmPay = false, waitingLoading = true) }
        viewModelScope.launch {
            runCatching { repository.payBalance(id) }
                .onSuccess {
                    // The refetch below passes startPoll, which restarts polling; startPolling
                    // cancels the previous loop first.
                    _uiState.update { it.copy(waitingLoading = false, actionMessage = "尾款支付成功") }
                    // 支付後刷新等待頁
                    loadWaiting(id, startPoll = true)
                }
                .onFailure { e ->
                    if (repository.isInsufficientBalance(e)) {
                        // An insufficient-balance failure also opens the balance dialog. Other
                        // failures only show the parsed message on the waiting page.
                        _uiState.update {
                            it.copy(
                                waitingLoading = false,
                                showBalancePrompt = true,
                                waitingError = ApiErrorParser.fromThrowable(e),
                            )
                        }
                    } else {
                        _uiState.update { it.copy(waitingLoading = false, waitingError = ApiErrorParser.fromThrowable(e)) }
                    }
                }
        }
    }

    fun clearActionMessage() {
        _uiState.update { it.copy(actionMessage = "") }
    }

    fun reloadTickets() {
        viewModelScope.launch {
            // formError is shared with the form, so starting a load clears any earlier form
            // message.
            _uiState.update { it.copy(isLoadingTickets = true, formError = "") }
            runCatching { repository.listTickets() }
                .onSuccess { items -> _uiState.update { it.copy(isLoadingTickets = false, tickets = items) } }
                .onFailure { e -> _uiState.update { it.copy(isLoadingTickets = false, formError = ApiErrorParser.fromThrowable(e)) } }
        }
    }

    /**
     * Picks effective values once options arrive. The event time is the one passed, or else the
     * first one returned. The tier stays if it is still offered, or else becomes the first tier.
     * For example, tiers [A, B] with current tier C give A, while current tier B stays B.
     */
    private fun loadOptions(ticketId: String, eventTime: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(loadingOptions = true) }
            runCatching { repository.loadOptions(ticketId, eventTime) }
                .onSuccess { options ->
                    // 用最新 ticket 資料更新 selectedTicket，保留已選票的封面
                    val ticketWithCover = options.ticket?.let { latest ->
                        val selected = _uiState.value.selectedTicket
                        // Keeps the cover already shown and falls back to the server's cover only
                        // when the selected ticket has none.
                        latest.copy(coverImage = selected?.coverImage ?: latest.coverImage)
                    }
                    val eventTimes = options.eventTimes.orEmpty()
                    val effectiveEventTime = if (eventTime.isNullOrBlank()) eventTimes.firstOrNull().orEmpty() else eventTime
                    val tiers = repository.priceOptionNames(options)
                    val currentTier = _uiState.value.priceTier
                    val effectiveTier = if (currentTier in tiers) currentTier else (tiers.firstOrNull().orEmpty())
                    _uiState.update {
                        it.copy(
                            loadingOptions = false,
                            options = options,
                            selectedEventTime = effectiveEventTime,
                            priceTier = effectiveTier,
                            selectedTicket = ticketWithCover ?: it.selectedTicket,
                        )
                    }
                    // Runs after the state update, so budgetBounds sees the new options and tier.
                    // Init mode overwrites any typed budget.
                    applyBudget("init")
                }
                .onFailure { e -> _uiState.update { it.copy(loadingOptions = false, formError = ApiErrorParser.fromThrowable(e)) } }
        }
    }

    /** init=整數預填；input=打字中只算提示不報錯；blur=嚴格校驗 */
    private fun applyBudget(mode: String) {
        // Reads the state once. Mode should be init, input or blur; any other string takes the
        // blur path.
        val current = _uiState.value
        val bounds = repository.budgetBounds(current.options, current.priceTier)
        // With no tier chosen, missing bounds only produce a hint. With a tier chosen, they
        // produce an error that blocks goConfirm.
        if (bounds == null) {
            _uiState.update {
                it.copy(
                    budgetHint = "請先選擇票檔",
                    budgetWarn = "",
                    budgetError = if (current.priceTier.isBlank()) "" else "所選票區尚未配置參考價格區間",
                )
            }
            return
        }
        val (minV, maxV) = bounds
        // Bounds are shown truncated, so 499.9 to 1200.5 reads as HKD 499 - 1200.
        val hint = "參考區間 HKD ${minV.toInt()} - ${maxV.toInt()}"
        val marketPrice = current.options?.marketPrice

        if (mode == "init") {
            // The prefilled text is truncated to a whole number, while its warning is computed
            // from the unrounded default.
            val default = repository.initialBudget(bounds, marketPrice)
            _uiState.update {
                it.copy(
                    budgetText = default.toInt().toString(),
                    budgetHint = hint,
                    budgetWarn = budgetWarn(default, marketPrice),
                    budgetError = "",
                )
            }
            return
        }

        // Null when the text is empty or unparsable.
        val entered = current.budgetText.toDoubleOrNull()
        if (mode == "input") {
            // 打字中只算提示，不報硬錯
            _uiState.update {
                it.copy(
                    budgetHint = hint,
                    budgetWarn = budgetWarn(entered, marketPrice),
                    budgetError = "",
                )
            }
            return
        }

        // mode == "blur" → 嚴格校驗
        val err = when {
            // Checked in order: missing, outside the range, then below the market minimum. For
            // example, with bounds 500-1200 and a market minimum of 850, 450 fails the range, 800
            // fails the minimum and 900 passes.
            entered == null -> "請輸入每張預算"
            entered < minV || entered > maxV -> "預算須在參考區間 HKD ${minV.toInt()} - ${maxV.toInt()} 內"
            marketPrice?.minAmount != null && entered < marketPrice.minAmount!! ->
                "預算過低，當前可匹配庫存最低約 HKD ${marketPrice.minAmount!!.toInt()}，將無法匹配賣家，請提高預算"
            else -> ""
        }
        // A warning is shown only when there is no error, so after blur the two never appear
        // together.
        _uiState.update {
            it.copy(
                budgetHint = hint,
                budgetWarn = if (err.isBlank()) budgetWarn(entered, marketPrice) else "",
                budgetError = err,
            )
        }
    }

    private fun budgetWarn(amount: Double?, marketPrice: MatchMarketPriceDto?): String {
        if (amount == null || marketPrice == null) return ""
        val low = marketPrice.minAmount
        val avg = marketPrice.avgAmount
        // Warns only for amounts from the market minimum up to, but not including, the average.
        // With a minimum of 850 and an average of 1000, 900 warns, while 1000 and 800 do not.
        return if (low != null && avg != null && amount >= low && amount < avg) {
            "預算低於當前上架庫存均價約 HKD ${avg.toInt()}，可能導致匹配不上賣家，建議提高預算"
        } else ""
    }

    private fun validateForm(): String {
        val s = _uiState.value
        // Returns the first failing field's message, or an empty string when the form is complete.
        return when {
            s.selectedTicket == null -> "請先選擇演出"
            s.selectedEventTime.isBlank() -> "請選擇場次 / 日期"
            s.priceTier.isBlank() -> "請選擇票檔"
            s.quantity < 1 -> "請輸入有效的購買數量（至少 1 張）"
            s.contactName.isBlank() -> "請填寫聯絡人姓名"
            s.contactPhone.isBlank() -> "請填寫手機號碼"
            s.contactAddress.isBlank() -> "請填寫地址"
            !s.termsAgreed -> "請同意買家配票保證金機制及私隱政策"
            else -> ""
        }
    }

    /**
     * Called only from submitDemand after the balance check, inside the same coroutine.
     */
    private suspend fun createDemand() {
        val s = _uiState.value
        // Without a selected ticket, no request is sent.
        val ticket = s.selectedTicket ?: return
        // An unparsable budget is sent as 0.0.
        val budget = s.budgetText.toDoubleOrNull() ?: 0.0
        // zone falls back to the first selected zone when no tier is set, or to null when there
        // are none; the full choices also go into preferences. The phone is sent as code, a space
        // and the number, for example "+852 91234567".
        val request = CreateSmDemandRequest(
            ticketId = ticket.idText,
            eventTime = s.selectedEventTime,
            zone = s.priceTier.ifBlank { s.selectedZones.firstOrNull() },
            budgetMax = budget,
            quantity = s.quantity,
            remark = s.remark.trim().ifBlank { null },
            preferences = mapOf(
                "zonePreferences" to s.selectedZones,
                "priceTier" to s.priceTier,
                "seatGroupPreference" to s.seatGroup,
                "seatGroupLabel" to repository.seatGroupLabel(s.seatGroup),
                "acceptTwoPairs" to s.acceptTwoPairs,
                "acceptSingle" to s.acceptSingle,
                "preferElectronic" to s.preferElectronic,
                "needConsecutive" to s.needConsecutive,
                "rowPreferences" to listOf("隨機"),
                "contactName" to s.contactName.trim(),
                "contactPhone" to "${s.phoneCode} ${s.contactPhone.trim()}".trim(),
                "contactAddress" to s.contactAddress.trim(),
                "budgetPerTicket" to budget,
            ),
        )
        runCatching { repository.createDemand(request) }
            .onSuccess { demandId ->
                // 建立成功即進等待頁
                _uiState.update { it.copy(submitting = false, page = RequestTicketPage.WAITING) }
                // The demand id returned by the server drives both the first fetch and the polling
                // loop.
                loadWaiting(demandId, startPoll = true)
            }
            .onFailure { e ->
                _uiState.update {
                    // Session expiry and insufficient balance each get their own dialog; the
                    // balance case also keeps the parsed message in formError.
                    when {
                        ApiErrorParser.isSessionExpired(e) ->
                            it.copy(submitting = false, showLoginPrompt = true)
                        repository.isInsufficientBalance(e) ->
                            it.copy(submitting = false, showBalancePrompt = true, formError = ApiErrorParser.fromThrowable(e))
                        else -> it.copy(submitting = false, formError = ApiErrorParser.fromThrowable(e))
                    }
                }
            }
    }

    /** 進等待頁取最新狀態；startPoll 時之後每 10s 輪詢 */
    private fun loadWaiting(demandId: String, startPoll: Boolean) {
        viewModelScope.launch {
            // The spinner shows only when nothing is displayed yet, so refreshes of a shown demand
            // keep its details visible.
            _uiState.update {
                it.copy(
                    waitingLoading = it.waitingDemand == null,
                )
            }
            runCatching { repository.getDemand(demandId) }
                .onSuccess { demand ->
                    _uiState.update { it.copy(waitingLoading = false, waitingDemand = demand, waitingError = "") }
                    // No poll starts once the user has left the waiting page.
                    if (startPoll && _uiState.value.page == RequestTicketPage.WAITING) startPolling(demandId)
                }
                .onFailure { e -> _uiState.update { it.copy(waitingLoading = false, waitingError = ApiErrorParser.fromThrowable(e)) } }
        }
    }

    private fun startPolling(demandId: String) {
        // Cancelling first keeps only one loop running.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The first refetch comes ten seconds after start, because loadWaiting has just
                // fetched the demand.
                delay(10_000)
                // A failed refetch is ignored: the last demand stays shown and the loop tries
                // again after the next delay. The loop ends only when the job is cancelled.
                runCatching { repository.getDemand(demandId) }
                    .onSuccess { demand -> _uiState.update { it.copy(waitingDemand = demand) } }
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun loadMyRequests() {
        // Guests get a login prompt, and no request is made.
        if (!sessionStore.current.isLoggedIn) {
            _uiState.update { it.copy(showLoginPrompt = true) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(myRequestsLoading = true, myRequestsError = "") }
            runCatching { repository.listDemands() }
                .onSuccess { demands ->
                    _uiState.update { it.copy(myRequestsLoading = false, myRequests = demands) }
                }
                .onFailure { e ->
                    if (ApiErrorParser.isSessionExpired(e)) {
                        _uiState.update { it.copy(myRequestsLoading = false, showLoginPrompt = true) }
                    } else {
                        _uiState.update { it.copy(myRequestsLoading = false, myRequestsError = ApiErrorParser.fromThrowable(e)) }
                    }
                }
        }
    }

    private fun preloadContact() {
        // Guests only get a login hint. Logged-in users first get a name from the session, and
        // then a fetched profile fills in the phone code, phone and name.
        val session = sessionStore.current
        if (!session.isLoggedIn) {
            _uiState.update { it.copy(loginHint = "尚未登入。提交前請先登入買家賬號。") }
            return
        }
        // 先帶入 session fallback，再用 currentUser 覆蓋完整資料
        _uiState.update {
            it.copy(
                contactName = it.contactName.ifBlank { session.nickname.orEmpty() },
                loginHint = "已登入：${session.email ?: session.nickname.orEmpty()}",
            )
        }
        val userId = session.userId.orEmpty()
        if (userId.isBlank()) return
        viewModelScope.launch {
            // A null user ends the fetch and keeps the session-based values.
            val user = repository.loadCurrentUser(userId) ?: return@launch
            // fullPhone 含國碼需剝離，以免 contactPhone 與 phoneCode 重複
            val (code, phone) = splitPhone(user.fullPhone ?: user.phone, user.countryCode)
            // phoneCode is always replaced by the profile's code, while name and phone are filled
            // only when still blank.
            _uiState.update {
                it.copy(
                    contactName = it.contactName.ifBlank { user.nickname.orEmpty() },
                    phoneCode = code,
                    contactPhone = it.contactPhone.ifBlank { phone },
                    loginHint = "已登入：${user.email ?: user.phone ?: user.nickname.orEmpty()}",
                )
            }
        }
    }

    /**
     * Normalises the dialling code, defaulting to +852 and adding a missing plus, then strips the
     * code from the phone digits. For example, code "852" and phone "+852 9123-4567" give "+852"
     * and "91234567". A null phone gives an empty number.
     */
    private fun splitPhone(fullPhone: String?, countryCode: String?): Pair<String, String> {
        var code = countryCode?.trim().orEmpty().ifBlank { "+852" }
        if (!code.startsWith("+")) code = "+$code"
        var phone = (fullPhone ?: "").replace(Regex("\\D"), "")
        val digitsOnly = code.replace(Regex("\\D"), "")
        if (phone.startsWith(digitsOnly)) phone = phone.removePrefix(digitsOnly)
        return code to phone
    }

    override fun onCleared() {
        // Cancels the poll loop as the model is cleared.
        stopPolling()
        super.onCleared()
    }
}
