/*
 * Screen state that starts as loading, with no detail or error.
 */
package com.syromex.buyer.ui.show

import com.syromex.buyer.data.repository.ShowDetail

data class ShowDetailUiState(
    val isLoading: Boolean = true,
    val detail: ShowDetail? = null,
    val errorMessage: String? = null,
)
