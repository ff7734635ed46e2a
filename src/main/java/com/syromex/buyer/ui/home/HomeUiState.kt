package com.syromex.buyer.ui.home

import com.syromex.buyer.data.remote.SiteConcertDto

/**
 * Defaults describe the first load: loading, nothing shown yet, search closed.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val bannerUrl: String = "",
    val hotEvents: List<SiteConcertDto> = emptyList(),
    val moreShows: List<SiteConcertDto> = emptyList(),
    val hasMoreShows: Boolean = false,
    val errorMessage: String? = null,
    val isSearching: Boolean = false,
    val searchKeyword: String = "",
    val searchResults: List<SiteConcertDto> = emptyList(),
    val isSearchLoading: Boolean = false,
    val searchError: String? = null,
    val hotSearches: List<SiteConcertDto> = emptyList(),
)
