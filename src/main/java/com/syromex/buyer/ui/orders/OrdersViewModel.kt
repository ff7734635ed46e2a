/*
 * Keeps the buyer orders screen state in one StateFlow and changes it through OrdersRepository
 * calls. Each public method either sets flags synchronously or launches a coroutine in
 * viewModelScope. That coroutine sets a busy flag, calls the repository inside runCatching, and
 * folds the result or error into a copy of the state. Errors become text through ApiErrorParser,
 * and in most handlers a SessionExpiredException also sets needLogin. Confirming pickup and
 * submitting a resale are both followed by a forced list reload and a refetch of the opened order.
 * One-shot values such as toastMessage and pendingPay stay set until the matching consume method
 * clears them.
 */
package com.syromex.buyer.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.remote.SessionExpiredException
import com.syromex.buyer.data.repository.OrdersRepository
import com.syromex.buyer.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrdersViewModel(
    private val ordersRepository: OrdersRepository,
    private val sessionStore: SessionStore
) : ViewModel() {

    /**
     * Every change goes through update with copy, so each change replaces the whole snapshot
     * atomically instead of mutating fields.
     */
    private val _uiState = MutableStateFlow(OrdersUiState())
    val uiState: StateFlow<OrdersUiState> = _uiState.asStateFlow()

    /**
     * With force false, a call made while a load is running is ignored. With force true, another
     * request starts anyway, and when logged out the opened order is also dropped.
     */
    fun load(force: Boolean = false) {
        // Logged-out users get an empty list and needLogin without any network call.
        if (!sessionStore.current.isLoggedIn) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    orders = emptyList(),
                    errorMessage = null,
                    needLogin = true,
                    openedOrder = if (force) null else it.openedOrder
                )
            }
            return
        }
        if (_uiState.value.isLoading && !force) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, needLogin = false) }
            // runCatching turns any thrown exception, including SessionExpiredException, into a
            // failure handled below.
            val result = runCatching { ordersRepository.listOrders() }
            result.onSuccess { orders ->
                // Replace the opened order with its fresh copy from the list, if present
                val openedId = _uiState.value.openedOrder?.idText
                _uiState.update { current ->
                    val merged = orders.firstOrNull { it.idText == openedId } ?: current.openedOrder
                    current.copy(isLoading = false, orders = orders, openedOrder = merged)
                }
            }.onFailure { error ->
                _uiState.update {
                    // A failure keeps the previous orders list; only the flags and the message
                    // change.
                    it.copy(
                        isLoading = false,
                        needLogin = error is SessionExpiredException,
                        errorMessage = ApiErrorParser.fromThrowable(error)
                    )
                }
            }
        }
    }

    fun selectTab(tab: BuyerOrderTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun updateSearch(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    /**
     * The tapped order shows at once while the full detail loads. On success the detail replaces
     * it; on failure the list copy stays and the error goes to a toast rather than errorMessage.
     */
    fun openOrder(order: BuyerOrderDto) {
        _uiState.update {
            it.copy(
                openedOrder = order,
                detailLoading = true
            )
        }
        viewModelScope.launch {
            // A null id becomes an empty string instead of skipping the request.
            val result = runCatching { ordersRepository.getOrder(order.idText.orEmpty()) }
            result.onSuccess { detail ->
                _uiState.update { it.copy(detailLoading = false, openedOrder = detail) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        detailLoading = false,
                        needLogin = error is SessionExpiredException,
                        toastMessage = ApiErrorParser.fromThrowable(error)
                    )
                }
            }
        }
    }

    /**
     * Resets all detail overlays together, so a later openOrder starts without a stale pay sheet,
     * pay page, pickup prompt or logistics data.
     */
    fun closeOrder() {
        _uiState.update {
            it.copy(
                openedOrder = null,
                showPaySheet = false,
                payWebUrl = null,
                askConfirmPickup = false,
                showingLogistics = false,
                logisticsLoading = false,
                logistics = null,
                logisticsError = null
            )
        }
    }

    /**
     * Needs an opened order with a non-blank id; otherwise nothing happens. The panel opens
     * immediately in its loading state and is filled when the request returns.
     */
    fun openLogistics() {
        val order = _uiState.value.openedOrder ?: return
        val orderId = order.idText?.takeIf { it.isNotBlank() } ?: return
        _uiState.update { it.copy(showingLogistics = true, logisticsLoading = true, logisticsError = null) }
        viewModelScope.launch {
            val result = runCatching { ordersRepository.getLogistics(orderId) }
            result.onSuccess { info ->
                _uiState.update { it.copy(logisticsLoading = false, logistics = info, logisticsError = null) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        logisticsLoading = false,
                        needLogin = error is SessionExpiredException,
                        logisticsError = ApiErrorParser.fromThrowable(error)
                    )
                }
            }
        }
    }

    fun closeLogistics() {
        _uiState.update {
            it.copy(
                showingLogistics = false,
                logisticsLoading = false,
                logistics = null,
                logisticsError = null
            )
        }
    }

    fun openPaySheet() {
        _uiState.update { it.copy(showPaySheet = true) }
    }

    fun closePaySheet() {
        _uiState.update { it.copy(showPaySheet = false) }
    }

    /**
     * Does nothing without a non-blank opened order id. The sheet closes and paying is set before
     * the request. A successful payload waits in pendingPay until consumePendingPay clears it.
     */
    fun payWith(payMethod: String) {
        val orderId = _uiState.value.openedOrder?.idText?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(showPaySheet = false, paying = true) }
            val result = runCatching { ordersRepository.startPay(orderId, payMethod) }
            result.onSuccess { payload ->
                _uiState.update { it.copy(paying = false, pendingPay = payload) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        paying = false,
                        needLogin = error is SessionExpiredException,
                        toastMessage = ApiErrorParser.fromThrowable(error)
                    )
                }
            }
        }
    }

    fun consumePendingPay() {
        _uiState.update { it.copy(pendingPay = null) }
    }

    fun openPayWeb(url: String) {
        _uiState.update { it.copy(payWebUrl = url) }
    }

    fun closePayWeb() {
        _uiState.update { it.copy(payWebUrl = null) }
    }

    fun askConfirmPickup() {
        _uiState.update { it.copy(askConfirmPickup = true) }
    }

    fun cancelConfirmPickup() {
        _uiState.update { it.copy(askConfirmPickup = false) }
    }

    /**
     * Runs after the user accepts the askConfirmPickup prompt, which is closed as soon as the
     * request starts.
     */
    fun confirmPickup() {
        val order = _uiState.value.openedOrder ?: return
        val orderId = order.idText ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(confirmingPickup = true, askConfirmPickup = false) }
            val result = runCatching { ordersRepository.confirmPickup(orderId) }
            result.onSuccess {
                _uiState.update { it.copy(confirmingPickup = false, toastMessage = "已確認收票") }
                // The detail and the list are both refetched. Each runs in its own coroutine, so
                // whichever finishes last sets openedOrder.
                refreshOpenedOrder(orderId)
                load(force = true)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        confirmingPickup = false,
                        toastMessage = ApiErrorParser.fromThrowable(error)
                    )
                }
            }
        }
    }

    /**
     * Unlike closeOrder, this also clears paying but leaves askConfirmPickup as it is.
     */
    fun dismissPayFlow() {
        _uiState.update {
            it.copy(
                openedOrder = null,
                showPaySheet = false,
                paying = false,
                payWebUrl = null,
                showingLogistics = false,
                logisticsLoading = false,
                logistics = null,
                logisticsError = null
            )
        }
    }

    /**
     * Prefills the price from the order's seat price and clears any submitting flag left from an
     * earlier attempt.
     */
    fun openResale(order: BuyerOrderDto) {
        _uiState.update {
            it.copy(resaleOrder = order, resalePrice = defaultResalePrice(order), resaleSubmitting = false)
        }
    }

    fun closeResale() {
        _uiState.update { it.copy(resaleOrder = null, resaleSubmitting = false) }
    }

    /**
     * Keeps digits and dots, then keeps only the first dot and at most two digits after it. For
     * example, "1a2.345.6" filters to "12.345.6", which splits into "12." plus "3456" and yields
     * "12.34". The integer part is not limited.
     */
    fun updateResalePrice(value: String) {
        var filtered = value.filter { it.isDigit() || it == '.' }
        val dot = filtered.indexOf('.')
        if (dot >= 0) {
            val left = filtered.substring(0, dot + 1)
            val right = filtered.substring(dot + 1).replace(".", "")
            filtered = left + right.take(2)
        }
        _uiState.update { it.copy(resalePrice = filtered) }
    }

    fun submitResale() {
        val state = _uiState.value
        val order = state.resaleOrder ?: return
        // Blocks a second submit while one is in flight. The flag is set before the coroutine
        // starts, so a quick double tap returns here.
        if (state.resaleSubmitting) return
        val price = state.resalePrice.toDoubleOrNull()
        // Empty or malformed text parses to null; it, zero and negative values stop here with a
        // toast and no request.
        if (price == null || price <= 0.0) {
            _uiState.update { it.copy(toastMessage = "請輸入大於 0 的每張售價") }
            return
        }
        val orderId = order.idText?.takeIf { it.isNotBlank() } ?: return
        _uiState.update { it.copy(resaleSubmitting = true) }
        viewModelScope.launch {
            // The returned status picks the message: register and pending_review each get their
            // own text, and any other status gets the listed text.
            runCatching { ordersRepository.startResale(orderId, price) }
                .onSuccess { status ->
                    val message = when (status) {
                        "register" ->
                            "已提交轉售。請到網頁完成轉售賣家入駐，審核通過後會自動上架。平台不保證一定能賣出。"
                        "pending_review" ->
                            "已提交。賣家審核通過後會自動上架，平台不保證一定能賣出。"
                        else ->
                            "已上架轉售。平台不保證一定能賣出。"
                    }
                    _uiState.update {
                        it.copy(
                            resaleSubmitting = false,
                            resaleOrder = null,
                            toastMessage = message
                        )
                    }
                    // The dialog closes before the list reload and the detail refetch run.
                    load(force = true)
                    refreshOpenedOrder(orderId)
                }
                .onFailure { error ->
                    val message = ApiErrorParser.fromThrowable(error)
                    // An error containing this phrase is handled like a listed result: the same
                    // text shows, the dialog closes and data reloads. Any other error keeps the
                    // dialog open and shows the parsed text.
                    val alreadyResale = message.contains("已在轉售")
                    _uiState.update {
                        it.copy(
                            resaleSubmitting = false,
                            toastMessage = if (alreadyResale) {
                                "已上架轉售。平台不保證一定能賣出。"
                            } else {
                                message
                            },
                            resaleOrder = if (alreadyResale) null else it.resaleOrder
                        )
                    }
                    if (alreadyResale) {
                        load(force = true)
                        refreshOpenedOrder(orderId)
                    }
                }
        }
    }

    /**
     * Clearing the toast lets the next toast with identical text register as a new value, because
     * StateFlow ignores an update equal to the current state.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /**
     * Runs in its own coroutine without blocking the caller. A failure is dropped silently and
     * leaves the current opened order in place.
     */
    private fun refreshOpenedOrder(orderId: String) {
        viewModelScope.launch {
            val result = runCatching { ordersRepository.getOrder(orderId) }
            result.onSuccess { detail ->
                _uiState.update { it.copy(openedOrder = detail) }
            }
        }
    }
}

/**
 * Accepts seatPrice as a number or as a string with thousands commas. Anything unparseable, zero
 * or negative falls back to 1; for example, "1,200" gives "1200.00" and null gives "1.00".
 */
private fun defaultResalePrice(order: BuyerOrderDto): String {
    val price = when (val raw = order.seatPrice) {
        is Number -> raw.toDouble()
        is String -> raw.replace(",", "").toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
    return "%.2f".format(if (price > 0.0) price else 1.0)
}
