/*
 * Drives a splash screen by loading the home feed, prefetching its images through Coil and
 * publishing progress and readiness in one state flow. Loading starts as soon as the view model is
 * created. Progress moves from 0.12 to 0.42, then towards 0.98 as each image finishes, then to 1.
 * isReady turns true only after the minimum visible time. A failed feed load skips the prefetch
 * but still ends ready.
 */
package com.syromex.buyer.ui.splash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import coil.request.ImageRequest
import com.syromex.buyer.data.remote.SiteConfig
import com.syromex.buyer.data.repository.HomeFeed
import com.syromex.buyer.data.repository.HomeRepository
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SplashViewModel(
    application: Application,
    private val homeRepository: HomeRepository,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(SplashUiState())
    val uiState: StateFlow<SplashUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            preload()
        }
    }

    private suspend fun preload() {
        val started = System.currentTimeMillis()
        _uiState.update { it.copy(progress = 0.12f) }
        // Any exception from loadHome becomes null, so a failed load never stops the splash from
        // finishing.
        val feed = runCatching { homeRepository.loadHome() }.getOrNull()
        _uiState.update { it.copy(progress = 0.42f) }
        if (feed != null) {
            prefetchHomeImages(feed)
        }
        _uiState.update { it.copy(progress = 1f) }

        // Pads the run to the minimum time: a 300 ms load waits another 600 ms, while a 1500 ms
        // load waits nothing.
        val elapsed = System.currentTimeMillis() - started
        if (elapsed < MIN_VISIBLE_MS) {
            delay(MIN_VISIBLE_MS - elapsed)
        }
        _uiState.update { it.copy(progress = 1f, isReady = true) }
    }

    private suspend fun prefetchHomeImages(feed: HomeFeed) {
        val urls = buildList {
            // A blank banner is dropped and covers that coverImageUrl maps to null are skipped;
            // distinct keeps a shared image from being fetched twice.
            feed.bannerUrl.trim().takeIf { it.isNotEmpty() }?.let { add(it) }
            feed.hotEvents.forEach { SiteConfig.coverImageUrl(it.homepage_cover_image)?.let(::add) }
            feed.moreShows.forEach { SiteConfig.coverImageUrl(it.homepage_cover_image)?.let(::add) }
        }.distinct()
        // Returning here also keeps the progress formula below from dividing by zero.
        if (urls.isEmpty()) return

        val app = getApplication<Application>()
        val loader = Coil.imageLoader(app)
        val finished = AtomicInteger(0)
        coroutineScope {
            urls.map { url ->
                async {
                    runCatching {
                        // Each request gets 12 seconds; a timeout or a thrown error still counts
                        // the image as finished.
                        withTimeoutOrNull(12_000L) {
                            loader.execute(
                                ImageRequest.Builder(app)
                                    .data(url)
                                    .allowHardware(false)
                                    .build()
                            )
                        }
                    }
                    // Progress depends only on how many images are done, not which, so finish
                    // order doesn't matter: with 4 URLs, the second completion gives 0.42 + 0.56 ×
                    // 2 / 4 = 0.70.
                    val done = finished.incrementAndGet()
                    // Image prefetch moves progress from 0.42 towards 0.98.
                    val batchProgress = 0.42f + (0.56f * done / urls.size)
                    _uiState.update { it.copy(progress = batchProgress) }
                }
            }.awaitAll()
        }
    }

    companion object {
        /**
         * Shortest time in milliseconds before isReady is set, counted from the start of preload.
         */
        private const val MIN_VISIBLE_MS = 900L
    }
}
