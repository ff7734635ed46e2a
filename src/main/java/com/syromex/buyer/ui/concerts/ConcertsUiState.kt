/*
 * Screen state for the concert list: it starts as loading with no shows, every filter set to
 * "all", an empty keyword and the region tab.
 */
package com.syromex.buyer.ui.concerts

import com.syromex.buyer.data.remote.SiteConcertDto

data class ConcertsUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val shows: List<SiteConcertDto> = emptyList(),
    val region: String = "all",
    val datePreset: String = "all",
    val category: String = "all",
    val keyword: String = "",
    val filterTab: String = "region",
)
