/*
 * Keeps the home screen's state in a single StateFlow and fills it from HomeRepository. refresh
 * loads the feed from a cached preview or the network, and loadMore pages in extra shows. A search
 * panel runs debounced keyword searches that can be cancelled. Every change goes through update
 * with copy, so fields a method does not touch keep their values. performSearch checks the current
 * keyword before writing, so results from an outdated search are thrown away.
 */
package com.syromex.buyer.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.HomeRepository
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val homeRepository: HomeRepository,
) : ViewModel() {
    /**
     * Only this class writes the state; the UI collects the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Only onSearchKeywordChange assigns this job. closeSearch, onSearchKeywordChange and
     * selectHotKeyword cancel it, which stops a debounced search that has not fired yet.
     */
    private var searchJob: Job? = null

    init {
        // Creating the view model starts the first feed load right away.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // A cached feed is shown as is, without loading from the network.
            homeRepository.peekHome()?.let { preview ->
                _uiState.update { current ->
                    current.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        bannerUrl = preview.bannerUrl,
                        hotEvents = preview.hotEvents,
                        moreShows = preview.moreShows,
                        hasMoreShows = preview.hasMoreShows,
                        errorMessage = null,
                    )
                }
                return@launch
            }

            // isLoadingMore is cleared here too, so a page load already in flight no longer blocks
            // loadMore's guard.
            _uiState.update { it.copy(isLoading = true, isLoadingMore = false, errorMessage = null) }
            runCatching { homeRepository.loadHome() }
                .onSuccess { data ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            bannerUrl = data.bannerUrl,
                            hotEvents = data.hotEvents,
                            moreShows = data.moreShows,
                            hasMoreShows = data.hasMoreShows,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = error.humanizeError()) }
                }
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // The guard stops overlapping loads and paging once the end is reached. The snapshot in
        // current is also used for the offset below.
        if (current.isLoading || current.isLoadingMore || !current.hasMoreShows) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMore = true) }
            // The offset is the number of shows already held. For example, with 20 shows in the
            // list, the request starts at 20.
            runCatching { homeRepository.loadMoreShows(current.moreShows.size) }
                .onSuccess { page ->
                    _uiState.update {
                        // The list is replaced with page.shows, not appended to.
                        it.copy(
                            isLoadingMore = false,
                            moreShows = page.shows,
                            hasMoreShows = page.hasMore,
                        )
                    }
                }
                .onFailure {
                    // A failed page turns off paging until refresh sets hasMoreShows again.
                    _uiState.update { it.copy(isLoadingMore = false, hasMoreShows = false) }
                }
        }
    }

    fun openSearch() {
        _uiState.update { it.copy(isSearching = true) }
        // Hot searches are fetched only while the list is empty. If a fetch fails, the list stays
        // empty, so the next openSearch tries again.
        if (_uiState.value.hotSearches.isEmpty()) loadHotSearches()
    }

    fun closeSearch() {
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                isSearching = false,
                searchKeyword = "",
                searchResults = emptyList(),
                isSearchLoading = false,
                searchError = null,
            )
        }
    }

    fun onSearchKeywordChange(keyword: String) {
        _uiState.update { it.copy(isSearching = true, searchKeyword = keyword) }
        searchJob?.cancel()

        val cleaned = keyword.trim()
        // A blank or whitespace-only keyword clears results at once and sends no request.
        if (cleaned.isEmpty()) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearchLoading = false, searchError = null) }
            return
        }

        // Debounce typing before searching.
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job within this delay, so only the last keyword
            // typed in a 300 ms burst is searched.
            delay(300)
            performSearch(cleaned)
        }
    }

    fun selectHotKeyword(keyword: String) {
        searchJob?.cancel()
        _uiState.update { it.copy(isSearching = true, searchKeyword = keyword) }
        // A tapped hot keyword is searched immediately, with no debounce.
        viewModelScope.launch { performSearch(keyword.trim()) }
    }

    fun retrySearch() {
        val cleaned = _uiState.value.searchKeyword.trim()
        // An empty keyword means the panel is showing hot searches, so retrying reloads those
        // instead of searching.
        if (cleaned.isEmpty()) loadHotSearches() else viewModelScope.launch { performSearch(cleaned) }
    }

    private fun loadHotSearches() {
        viewModelScope.launch {
            // Failures are ignored, and hotSearches keeps its previous value.
            runCatching { homeRepository.loadHotSearches() }
                .onSuccess { concerts -> _uiState.update { it.copy(hotSearches = concerts) } }
        }
    }

    private suspend fun performSearch(keyword: String) {
        // The loading flag and the cleared error are set before the request, so the UI shows
        // progress during the call.
        _uiState.update { it.copy(isSearchLoading = true, searchError = null) }
        runCatching { homeRepository.searchConcerts(keyword) }
            .onSuccess { shows ->
                // Drop results for a keyword that is no longer current.
                if (_uiState.value.searchKeyword.trim() != keyword) return
                _uiState.update { it.copy(searchResults = shows, isSearchLoading = false, searchError = null) }
            }
            .onFailure { error ->
                if (_uiState.value.searchKeyword.trim() != keyword) return
                _uiState.update { it.copy(isSearchLoading = false, searchError = error.humanizeError()) }
            }
    }

    /**
     * An IOException maps to a fixed offline message. Other errors use their own message, or a
     * generic fallback if that message is null.
     */
    private fun Throwable.humanizeError(): String = when (this) {
        is IOException -> "目前沒有網絡，連線後即可載入主站演出"
        else -> message ?: "無法載入演出資料"
    }
}
