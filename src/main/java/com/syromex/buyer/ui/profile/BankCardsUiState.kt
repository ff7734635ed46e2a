/*
 * Screen state for a buyer's bank card list and card form; by default it is loading, has no cards
 * and hides the form.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.BuyerBankCardDto

data class BankCardsUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val cards: List<BuyerBankCardDto> = emptyList(),
    val formVisible: Boolean = false,
    val form: BankCardFormState = BankCardFormState(),
    val saving: Boolean = false
)
