/*
 * Holds the buyer's address list, the current selection and the add/edit form for checkout in one
 * immutable state object, published as a read-only StateFlow and changed only by copying it inside
 * update. Network work runs in viewModelScope, with each repository call wrapped in runCatching
 * and failures turned into text by ApiErrorParser. A successful save, delete or set-default ends
 * by calling load again, which refetches the list and settles selectedId. Messages stay in
 * toastMessage until consumeToast clears them.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.data.remote.CreateAddressRequest
import com.syromex.buyer.data.remote.UpdateAddressRequest
import com.syromex.buyer.data.repository.CheckoutRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * initialSelectedId only seeds selectedId; load keeps it only if the fetched list contains an
 * address with that id.
 */
class AddressesViewModel(
    private val checkoutRepository: CheckoutRepository,
    initialSelectedId: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        AddressesUiState(selectedId = initialSelectedId),
    )
    val uiState: StateFlow<AddressesUiState> = _uiState.asStateFlow()

    init {
        // Fetching starts as soon as the view model is created, so the screen never waits for an
        // explicit load call.
        load()
    }

    fun load() {
        viewModelScope.launch {
            // The previous error is cleared so that a retry shows only the loading state.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { checkoutRepository.loadAddresses() }
                .onSuccess { list ->
                    val preferred = _uiState.value.selectedId
                    // Worked cases: with preferred "7" and ids "3","7", "7" stays selected. With
                    // preferred "9" and "5" marked default, "5" is chosen. With no default, the
                    // first id is chosen. An empty list gives "".
                    val selected = when {
                        list.isEmpty() -> ""
                        list.any { it.idText == preferred } -> preferred
                        else -> list.firstOrNull { it.isDefaultAddress }?.idText
                            ?: list.firstOrNull()?.idText
                            ?: ""
                    }
                    _uiState.update {
                        it.copy(isLoading = false, addresses = list, selectedId = selected)
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // On failure, addresses and selectedId keep their previous values and only
                        // the error text is set.
                        it.copy(isLoading = false, errorMessage = ApiErrorParser.fromThrowable(e))
                    }
                }
        }
    }

    fun select(id: String) {
        _uiState.update { it.copy(selectedId = id) }
    }

    fun openCreate() {
        _uiState.update {
            // A new address starts with the default flag ticked only when the list is empty, so
            // the first address saved defaults to being the default.
            it.copy(showForm = true, editingId = null, form = AddressFormState(isDefault = it.addresses.isEmpty()))
        }
    }

    /**
     * Nullable DTO fields become non-null form strings, and a blank country code falls back to
     * "+852".
     */
    fun openEdit(address: BuyerAddressDto) {
        _uiState.update {
            it.copy(
                showForm = true,
                editingId = address.idText,
                form = AddressFormState(
                    receiverName = address.receiverName.orEmpty(),
                    receiverPhone = address.receiverPhone.orEmpty(),
                    countryCode = address.countryCode.orEmpty().ifBlank { "+852" },
                    country = address.country.orEmpty(),
                    province = address.province.orEmpty(),
                    city = address.city.orEmpty(),
                    district = address.district.orEmpty(),
                    detailAddress = address.detailAddress.orEmpty(),
                    postalCode = address.postalCode.orEmpty(),
                    isDefault = address.isDefaultAddress,
                ),
            )
        }
    }

    fun closeForm() {
        // The form contents are left as they are; openCreate and openEdit replace them on the next
        // open.
        _uiState.update { it.copy(showForm = false, editingId = null) }
    }

    /**
     * MutableStateFlow.update may run its lambda more than once if the state changes at the same
     * time, so transform should have no side effects.
     */
    fun updateForm(transform: (AddressFormState) -> AddressFormState) {
        _uiState.update { it.copy(form = transform(it.form)) }
    }

    /**
     * pendingDeleteId drives the confirmation step; confirmDelete acts only on the id stored here.
     */
    fun askDelete(id: String) {
        _uiState.update { it.copy(pendingDeleteId = id) }
    }

    fun cancelDelete() {
        _uiState.update { it.copy(pendingDeleteId = null) }
    }

    fun save() {
        // A snapshot is taken before launching, so the request uses the form and editingId as they
        // were when save was called.
        val state = _uiState.value
        val form = state.form
        // Fields are checked after trimming, so whitespace-only input counts as missing. No
        // request is sent, and the only result is a toast.
        if (form.receiverName.trim().isEmpty() || form.receiverPhone.trim().isEmpty() || form.detailAddress.trim().isEmpty()) {
            _uiState.update { it.copy(toastMessage = "請填寫收貨人、電話與詳細地址") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true) }
            val result = runCatching {
                val editingId = state.editingId
                // A null or blank editingId means the form was opened by openCreate, so a new
                // address is created.
                if (editingId.isNullOrBlank()) {
                    // Optional fields that are blank after trimming are sent as null, and the
                    // default flag is encoded as 1 or 0.
                    checkoutRepository.createAddress(
                        CreateAddressRequest(
                            receiverName = form.receiverName.trim(),
                            receiverPhone = form.receiverPhone.trim(),
                            detailAddress = form.detailAddress.trim(),
                            country = form.country.trim().ifBlank { null },
                            countryCode = form.countryCode.trim().ifBlank { null },
                            province = form.province.trim().ifBlank { null },
                            city = form.city.trim().ifBlank { null },
                            district = form.district.trim().ifBlank { null },
                            postalCode = form.postalCode.trim().ifBlank { null },
                            isDefault = if (form.isDefault) 1 else 0,
                        ),
                    )
                } else {
                    checkoutRepository.updateAddress(
                        editingId,
                        UpdateAddressRequest(
                            receiverName = form.receiverName.trim(),
                            receiverPhone = form.receiverPhone.trim(),
                            detailAddress = form.detailAddress.trim(),
                            country = form.country.trim().ifBlank { null },
                            countryCode = form.countryCode.trim().ifBlank { null },
                            province = form.province.trim().ifBlank { null },
                            city = form.city.trim().ifBlank { null },
                            district = form.district.trim().ifBlank { null },
                            postalCode = form.postalCode.trim().ifBlank { null },
                            isDefault = if (form.isDefault) 1 else 0,
                        ),
                    )
                    // The extra default call is made only when the box is ticked; unticking sends
                    // nothing beyond the update request.
                    if (form.isDefault) {
                        // A failure here is ignored; the address itself was already updated.
                        runCatching { checkoutRepository.setDefaultAddress(editingId) }
                    }
                    Unit
                }
            }
            result
                .onSuccess {
                    _uiState.update {
                        it.copy(showForm = false, editingId = null, saving = false, toastMessage = "保存成功")
                    }
                    // The reload brings in server-side changes such as a new id or a changed
                    // default, and keeps the selection if it still exists.
                    load()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(saving = false, toastMessage = ApiErrorParser.fromThrowable(e)) }
                }
        }
    }

    fun confirmDelete() {
        // Without a pending id, nothing is sent.
        val id = _uiState.value.pendingDeleteId ?: return
        viewModelScope.launch {
            runCatching { checkoutRepository.deleteAddress(id) }
                .onSuccess {
                    // pendingDeleteId is cleared on both outcomes, so the confirmation closes
                    // whether or not the delete worked.
                    _uiState.update { it.copy(pendingDeleteId = null, toastMessage = "已刪除") }
                    load()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(pendingDeleteId = null, toastMessage = ApiErrorParser.fromThrowable(e)) }
                }
        }
    }

    fun setDefault(id: String) {
        viewModelScope.launch {
            runCatching { checkoutRepository.setDefaultAddress(id) }
                .onSuccess {
                    // selectedId is set before reloading so that load keeps the new default
                    // selected, as long as it is still in the list.
                    _uiState.update { it.copy(toastMessage = "已設為默認", selectedId = id) }
                    load()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(toastMessage = ApiErrorParser.fromThrowable(e)) }
                }
        }
    }

    /**
     * The UI should call this after showing a message, so the same toast is not shown again when
     * the state is collected again.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

}
