/*
 * Keeps the bank-card screen's list, loading flag, error text and edit form in one StateFlow, and
 * runs every repository call in viewModelScope. Loading starts at construction. openCreate and
 * openEdit both open the shared form and updateForm edits it. save then validates the form, sends
 * a trimmed request, closes the form and reloads. delete and setDefault report through a callback
 * and reload only on success. Failures keep the current list and pass on the exception message or
 * a fixed fallback text.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.BuyerBankCardDto
import com.syromex.buyer.data.remote.CreateBankCardRequest
import com.syromex.buyer.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BankCardsViewModel(
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BankCardsUiState())
    val uiState: StateFlow<BankCardsUiState> = _uiState.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            // Clears any earlier error before fetching, so a stale message does not sit beside
            // fresh data.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { profileRepository.listBankCards() }
                .onSuccess { list ->
                    _uiState.update { it.copy(isLoading = false, cards = list) }
                }
                .onFailure { e ->
                    _uiState.update {
                        // On failure the previously loaded cards stay in state; only the flag and
                        // message change.
                        it.copy(isLoading = false, errorMessage = e.message ?: "載入銀行卡失敗")
                    }
                }
        }
    }

    fun openCreate() {
        // Replacing the whole form discards any values left from an earlier edit.
        _uiState.update { it.copy(formVisible = true, form = BankCardFormState()) }
    }

    fun openEdit(card: BuyerBankCardDto) {
        _uiState.update {
            it.copy(
                formVisible = true,
                form = BankCardFormState(
                    cardId = card.idText,
                    bankName = card.bankName.orEmpty(),
                    bankCode = card.bankCode.orEmpty(),
                    swiftCode = card.swiftCode.orEmpty(),
                    accountNumber = card.accountNumber.orEmpty(),
                    accountName = card.accountName.orEmpty(),
                    currency = card.currency?.takeIf { it.isNotBlank() } ?: "HKD",
                    isDefault = card.defaultCard,
                ),
            )
        }
    }

    fun closeForm() {
        // Only hides the form; its fields stay in state until openCreate or openEdit replaces
        // them.
        _uiState.update { it.copy(formVisible = false) }
    }

    fun updateForm(transform: BankCardFormState.() -> BankCardFormState) {
        // The transform runs inside update, which may retry it when the state changes
        // concurrently, so it should have no side effects.
        _uiState.update { state -> state.copy(form = state.form.transform()) }
    }

    fun save(onDone: (message: String) -> Unit) {
        // The form is read once here, so edits made after this call do not reach the request.
        val form = _uiState.value.form
        // isBlank rejects whitespace-only input, so the trimmed required fields sent below are
        // never empty.
        if (form.bankName.isBlank() || form.accountNumber.isBlank() || form.accountName.isBlank()) {
            onDone("請填寫銀行名稱、賬戶號碼與賬戶名稱")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true) }
            runCatching {
                profileRepository.saveBankCard(
                    cardId = form.cardId,
                    request = CreateBankCardRequest(
                        bankName = form.bankName.trim(),
                        bankCode = form.bankCode.trim().ifEmpty { null },
                        swiftCode = form.swiftCode.trim().ifEmpty { null },
                        accountNumber = form.accountNumber.trim(),
                        accountName = form.accountName.trim(),
                        currency = form.currency,
                        isDefault = form.isDefault,
                    ),
                )
            }.onSuccess {
                _uiState.update { it.copy(saving = false, formVisible = false) }
                onDone("已儲存")
                // Reloads after closing the form so the list picks up the saved card.
                reload()
            }.onFailure { e ->
                _uiState.update { it.copy(saving = false) }
                onDone(e.message ?: "儲存失敗")
            }
        }
    }

    fun delete(cardId: String, onDone: (message: String) -> Unit) {
        viewModelScope.launch {
            // No loading or saving flag is set for delete; the UI learns the outcome only through
            // onDone.
            runCatching { profileRepository.deleteBankCard(cardId) }
                .onSuccess {
                    onDone("已刪除")
                    reload()
                }
                .onFailure { e -> onDone(e.message ?: "刪除失敗") }
        }
    }

    fun setDefault(cardId: String, onDone: (message: String) -> Unit) {
        viewModelScope.launch {
            runCatching { profileRepository.setDefaultBankCard(cardId) }
                .onSuccess {
                    onDone("已設為默認")
                    reload()
                }
                .onFailure { e -> onDone(e.message ?: "設置失敗") }
        }
    }
}
