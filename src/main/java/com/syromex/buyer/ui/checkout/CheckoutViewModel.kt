/*
 * Drives the checkout screen with one MutableStateFlow of CheckoutUiState, exposed read-only as
 * uiState. Every public method either changes that state through update or launches a coroutine in
 * viewModelScope that calls CheckoutRepository and writes the result back. Construction calls
 * load, which fills the ticket, inventory, pricing and addresses. Applying or removing a promo
 * then recomputes pricing through refreshPricing, and submitPay checks the state locally before
 * asking the repository to create the order. One-shot signals (toastMessage, needRelogin,
 * pendingPay) stay set until the screen calls the matching consume method.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.data.repository.CheckoutRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CheckoutViewModel(
    private val checkoutRepository: CheckoutRepository,
    private val args: CheckoutArgs,
) : ViewModel() {
    private val _uiState = MutableStateFlow(
        CheckoutUiState(
            quantity = args.quantity.coerceAtLeast(1),
            eventTime = args.eventTime,
        ),
    )
    val uiState: StateFlow<CheckoutUiState> = _uiState.asStateFlow()

    init {
        // Fetching starts as soon as the ViewModel is created, so the screen doesn't have to
        // trigger the first load.
        load()
    }

    fun load() {
        // Can be called again as a retry: each call sets isLoading and clears the previous
        // errorMessage before fetching.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                )
            }
            // runCatching routes any exception from loadPage to onFailure. On success, the address
            // choice is resolved against the current selection before one update fills every
            // loaded field.
            runCatching {
                checkoutRepository.loadPage(
                    ticketId = args.ticketId,
                    inventoryId = args.inventoryId,
                    eventTime = args.eventTime,
                    quantity = args.quantity,
                )
            }.onSuccess { payload ->
                val selectedAddressId = defaultAddressId(payload.addresses, _uiState.value.selectedAddressId)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        ticket = payload.ticket,
                        inventory = payload.inventory,
                        pricing = payload.pricing,
                        addresses = payload.addresses,
                        selectedAddressId = selectedAddressId,
                        isVip = payload.isVip,
                        errorMessage = null,
                        needRelogin = false,
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    // IOException is tested first, so a network failure always gets the offline
                    // message. needRelogin is computed separately, so it follows isSessionExpired
                    // whichever message is chosen.
                    it.copy(
                        isLoading = false,
                        errorMessage = if (throwable is IOException) {
                            "目前沒有網絡，連線後即可載入收銀台"
                        } else if (ApiErrorParser.isSessionExpired(throwable)) {
                            "登入已過期，請重新登入後再付款"
                        } else {
                            ApiErrorParser.fromThrowable(throwable)
                        },
                        needRelogin = ApiErrorParser.isSessionExpired(throwable),
                    )
                }
            }
        }
    }

    fun selectPayMethod(value: String) {
        _uiState.update { it.copy(selectedPayMethod = value) }
    }

    fun selectAddress(id: String) {
        _uiState.update { it.copy(selectedAddressId = id) }
    }

    fun updatePromoInput(value: String) {
        _uiState.update { it.copy(promoInput = value) }
    }

    fun reloadAddresses() {
        viewModelScope.launch {
            // Failures are dropped silently: the old addresses and selection stay. Unlike load, no
            // loading flag is set.
            runCatching { checkoutRepository.loadAddresses() }
                .onSuccess { items ->
                    _uiState.update {
                        // defaultAddressId runs inside update against the latest state, so a
                        // selection made while the request ran is kept if its id is still listed.
                        it.copy(
                            addresses = items,
                            selectedAddressId = defaultAddressId(items, it.selectedAddressId),
                        )
                    }
                }
        }
    }

    fun toggleEventExpanded() {
        _uiState.update { it.copy(eventExpanded = !it.eventExpanded) }
    }

    /**
     * The screen calls this after showing the toast, so the same toastMessage is not shown again.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun consumeNeedRelogin() {
        _uiState.update { it.copy(needRelogin = false) }
    }

    fun consumePendingPay() {
        _uiState.update { it.copy(pendingPay = null) }
    }

    /**
     * closePayWeb resets both payWebUrl and payWebWechatUa together, so no stale user-agent flag
     * carries into the next payment page.
     */
    fun openPayWeb(url: String, useWechatUserAgent: Boolean = false) {
        _uiState.update { state ->
            state.copy(
                payWebUrl = url,
                payWebWechatUa = useWechatUserAgent,
            )
        }
    }

    fun closePayWeb() {
        _uiState.update { it.copy(payWebUrl = null, payWebWechatUa = false) }
    }

    fun applyPromo() {
        // Whitespace-only input such as "  " trims to empty and is rejected with a toast before
        // any coroutine starts.
        val code = _uiState.value.promoInput.trim()
        if (code.isEmpty()) {
            _uiState.update { it.copy(toastMessage = "請輸入優惠碼") }
            return
        }
        viewModelScope.launch {
            refreshPricing(promotionCode = code, applying = true)
        }
    }

    fun removePromo() {
        viewModelScope.launch {
            // Both promo fields are cleared before the pricing request, so the input empties
            // immediately even if that request fails.
            _uiState.update {
                it.copy(
                    appliedPromo = "",
                    promoInput = "",
                )
            }
            // A null code makes refreshPricing clear the promo fields and the toast on success.
            refreshPricing(promotionCode = null, applying = false)
        }
    }

    fun submitPay() {
        // This snapshot is what gets submitted, so edits made while the request runs do not change
        // this order.
        val state = _uiState.value
        val inventory = state.inventory
        if (inventory == null) {
            _uiState.update { it.copy(toastMessage = "庫存資訊缺失") }
            return
        }
        // VIP membership tickets skip the delivery-method check. Every other ticket needs a
        // non-empty effectiveDeliveryMethod.
        if (!state.isVipMembershipTicket && state.effectiveDeliveryMethod.isEmpty()) {
            _uiState.update { it.copy(toastMessage = "該庫存未設定有效交票方式，暫無法下單") }
            return
        }
        // Address checks apply only when a physical address is needed. Otherwise a blank selection
        // is sent as a null addressId.
        if (state.needsPhysicalAddress) {
            if (state.addresses.isEmpty()) {
                _uiState.update { it.copy(toastMessage = "請先新增收件資料") }
                return
            }
            if (state.selectedAddressId.isBlank()) {
                _uiState.update { it.copy(toastMessage = "請選擇收件資料") }
                return
            }
        }
        viewModelScope.launch {
            _uiState.update { it.copy(submitting = true) }
            runCatching {
                checkoutRepository.createOrderAndPay(
                    ticketId = args.ticketId,
                    inventory = inventory,
                    eventTime = args.eventTime,
                    quantity = state.quantity,
                    addressId = state.selectedAddressId.ifBlank { null },
                    promotionCode = state.appliedPromo,
                    payMethod = state.selectedPayMethod,
                )
            }.onSuccess { pay ->
                _uiState.update { it.copy(submitting = false, pendingPay = pay) }
            }.onFailure { throwable ->
                val sessionExpired = ApiErrorParser.isSessionExpired(throwable)
                // Failures surface as a toast, not errorMessage, so the loaded page stays on
                // screen. needRelogin is set only for an expired session.
                _uiState.update {
                    it.copy(
                        submitting = false,
                        toastMessage = if (sessionExpired) {
                            "登入已過期，請重新登入後再付款"
                        } else {
                            ApiErrorParser.fromThrowable(throwable)
                        },
                        needRelogin = sessionExpired,
                    )
                }
            }
        }
    }

    /**
     * Returns without touching state when no inventory is loaded yet, so applyingPromo stays as
     * it was. A null promotionCode means the promo is being removed.
     */
    private suspend fun refreshPricing(promotionCode: String?, applying: Boolean) {
        val inventory = _uiState.value.inventory ?: return
        // When removing a promo, applying is false, so this only resets the flag before the
        // request.
        _uiState.update { it.copy(applyingPromo = applying) }
        runCatching {
            // Quantity and isVip come from the current state rather than args.
            checkoutRepository.loadPricing(
                ticketId = args.ticketId,
                inventory = inventory,
                eventTime = args.eventTime,
                quantity = _uiState.value.quantity,
                isVip = _uiState.value.isVip,
                promotionCode = promotionCode,
            )
        }.onSuccess { pricing ->
            // Prefer the code echoed by the server, falling back to the one that was requested.
            val appliedCode = pricing.promotionCode?.trim().orEmpty().ifBlank { promotionCode.orEmpty() }
            // Example: requesting "ABC" when the server echoes " abc " stores "abc" in both
            // fields. A null or blank echo keeps "ABC". When removing, both fields become empty
            // and the toast is cleared.
            _uiState.update { state ->
                state.copy(
                    pricing = pricing,
                    appliedPromo = if (promotionCode == null) "" else appliedCode,
                    promoInput = if (promotionCode == null) "" else appliedCode.ifBlank { state.promoInput },
                    applyingPromo = false,
                    toastMessage = if (promotionCode != null) "Promotion code 已套用" else null,
                )
            }
        }.onFailure { throwable ->
            _uiState.update {
                // pricing, appliedPromo and promoInput are left untouched, so a failed apply keeps
                // the previous price and code.
                it.copy(
                    applyingPromo = false,
                    toastMessage = ApiErrorParser.fromThrowable(throwable),
                )
            }
        }
    }

    /**
     * Preference order is: the current id if still present, then the first address marked default,
     * then the first address, then "". Example: current "7" is absent and the list is [a,
     * b(default)], so b's id is returned.
     */
    private fun defaultAddressId(addresses: List<BuyerAddressDto>, current: String): String {
        if (current.isNotBlank() && addresses.any { it.idText == current }) return current
        return addresses.firstOrNull { it.isDefaultAddress }?.idText ?: addresses.firstOrNull()?.idText ?: ""
    }
}
