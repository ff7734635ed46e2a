/*
 * Keeps the concerts screen's filters and loaded shows in one StateFlow and reloads the list from
 * HomeRepository whenever a region, date, category or keyword filter changes. Keyword edits go
 * through a cancellable delayed job, so only the last edit in a burst starts a reload. Each reload
 * reads the current filters, marks the state as loading and writes the result only if no newer
 * reload has started meanwhile. The companion lists give the options that the selectors offer.
 */
package com.syromex.buyer.ui.concerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.HomeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConcertsViewModel(
    private val homeRepository: HomeRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ConcertsUiState())
    val uiState: StateFlow<ConcertsUiState> = _uiState.asStateFlow()

    private var searchJob: Job? = null
    // Incremented per reload; results of older requests are ignored.
    private var reloadSeq = 0

    init {
        reload()
    }

    /**
     * Only the state changes here; the tab is not sent to the repository and does not trigger a
     * reload.
     */
    fun selectFilterTab(tab: String) {
        _uiState.update { it.copy(filterTab = tab) }
    }

    fun selectRegion(value: String) {
        _uiState.update { it.copy(region = value) }
        reload()
    }

    fun selectDate(value: String) {
        _uiState.update { it.copy(datePreset = value) }
        reload()
    }

    fun selectCategory(value: String) {
        _uiState.update { it.copy(category = value) }
        reload()
    }

    fun onKeywordChange(value: String) {
        _uiState.update { it.copy(keyword = value) }
        // Debounce typing: only reload once the keyword has been stable for a moment.
        searchJob?.cancel()
        // Typing "a", "ab", "abc" less than 320 ms apart cancels the first two jobs, so only "abc"
        // is searched.
        searchJob = viewModelScope.launch {
            delay(320)
            reload()
        }
    }

    fun reload() {
        // The number is taken when the call is made, not when the coroutine runs, so any later
        // call makes this request stale.
        val seq = ++reloadSeq
        viewModelScope.launch {
            // Callers update the state before calling reload, so this snapshot already holds the
            // new filter value.
            val filters = _uiState.value
            // A stale request may set isLoading, but it is the newest request that clears it.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Each call runs an independent request, and only the newest one writes the final
            // state.
            runCatching {
                homeRepository.listShows(
                    region = filters.region,
                    datePreset = filters.datePreset,
                    category = filters.category,
                    keyword = filters.keyword,
                )
            }.onSuccess { concerts ->
                if (seq != reloadSeq) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        shows = concerts,
                    )
                }
            }.onFailure { error ->
                if (seq != reloadSeq) return@launch
                _uiState.update {
                    // shows is not overwritten, so the previously loaded list stays in state
                    // alongside the error.
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "載入演唱會失敗",
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Each option pairs the code stored in state and passed to listShows with its display
         * label; all three lists start with the "all" code.
         */
        val regions = listOf(
            ConcertFilterOption("all", "全部"),
            ConcertFilterOption("hk", "香港"),
            ConcertFilterOption("mo", "澳門"),
            ConcertFilterOption("cn", "中國內地"),
            ConcertFilterOption("kr", "韓國"),
            ConcertFilterOption("th", "泰國"),
            ConcertFilterOption("other", "其他"),
        )

        val dates = listOf(
            ConcertFilterOption("all", "全部日期"),
            ConcertFilterOption("weekend", "本週末"),
            ConcertFilterOption("7d", "7 天內"),
            ConcertFilterOption("30d", "30 天內"),
        )

        val categories = listOf(
            ConcertFilterOption("all", "全部"),
            ConcertFilterOption("concert", "演唱會"),
            ConcertFilterOption("fanmeet", "見面會"),
            ConcertFilterOption("music", "音樂會"),
            ConcertFilterOption("drama", "戲劇"),
            ConcertFilterOption("musical", "音樂劇"),
            ConcertFilterOption("festival", "音樂節"),
            ConcertFilterOption("exhibition", "展覽"),
            ConcertFilterOption("dance", "舞蹈"),
            ConcertFilterOption("comedy", "喜劇"),
            ConcertFilterOption("other", "其他"),
        )
    }
}
