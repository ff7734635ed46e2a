/*
 * Assembles the home tab from HomeViewModel's state. The view model is created from the
 * application's homeRepository and its StateFlow is collected. Each recomposition then either
 * shows the search overlay or builds the lazy list: header, banner, categories, optional error and
 * loading rows, hot events, and more shows with a load-more footer. Several rows receive the State
 * object instead of a snapshot. User actions go straight to view-model methods or up to the
 * caller's navigation callbacks.
 */
package com.syromex.buyer.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Home tab: header with messages and search, banner, categories, hot events row and the more-shows
 * list with load-more. While search is open the search overlay takes the whole tab.
 */
@Composable
fun HomeScreen(
    unreadCount: Int,
    onOpenMessages: () -> Unit,
    onOpenTicketPrice: () -> Unit,
    onOpenConcert: (SiteConcertDto) -> Unit,
    onCategoryClicked: (HomeCategoryAction) -> Unit,
) {
    // The cast requires the app's Application class to be BuyerApplication; otherwise it throws
    // ClassCastException.
    val application = LocalContext.current.applicationContext as BuyerApplication
    // viewModel() returns the same instance for the current ViewModelStoreOwner across
    // recompositions and configuration changes, so the factory runs only on first creation.
    val viewModel: HomeViewModel = viewModel(
        factory = HomeViewModelFactory(application.homeRepository),
    )
    val uiState = viewModel.uiState.collectAsState()
    // Reading value subscribes this composable, so every state change re-runs all of the branching
    // below.
    val state = uiState.value

    // The early return takes the list out of composition while search is open, so its items are
    // recreated when search closes.
    if (state.isSearching) {
        HomeSearch(viewModel, state, onOpenConcert)
        return
    }

    val moreShows = state.moreShows
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BrandColors.SoftBg),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each row helper returns a function of the LazyItemScope, which is invoked here with
        // this.
        item { HomeHeaderItem(unreadCount, onOpenMessages, viewModel)(this) }
        // The hero and error items receive the State object, so they read its current value when
        // they compose.
        item { HomeHeroItem(onOpenTicketPrice, uiState)(this) }
        item { HomeCategoryItem(onCategoryClicked)(this) }
        // The error row is added above the content, not in place of it, so hot events and shows
        // that were already loaded stay visible.
        if (state.errorMessage != null) {
            item { HomeErrorItem(viewModel, uiState)(this) }
        }
        if (state.isLoading) {
            item { LoadingRow() }
        }
        if (state.hotEvents.isNotEmpty()) {
            item { SectionTitle("熱門演出") }
            item { HotEventsRow(uiState, onOpenConcert) }
        }
        if (moreShows.isNotEmpty()) {
            item { SectionTitle("更多演出") }
            // The key is idText, or page_url when idText is blank (empty if page_url is null).
            // LazyColumn requires keys to be unique within the list. Every row uses the null
            // content type from NullContentType.
            items(
                count = moreShows.size,
                key = ConcertKeyAt({ show -> show.idText.ifBlank { show.page_url.orEmpty() } }, moreShows),
                contentType = ConcertContentTypeAt(NullContentType, moreShows),
            ) { index -> ConcertItemContent(moreShows, onOpenConcert)(this, index) }
        }
        // The footer appears only while hasMoreShows is true. During a load the button becomes a
        // spinner, so it cannot be tapped again until loading finishes.
        if (state.hasMoreShows) {
            item {
                if (state.isLoadingMore) {
                    LoadingRow()
                } else {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        TextButton(onClick = viewModel::loadMore) { Text(text = "載入更多") }
                    }
                }
            }
        }
    }
}

/**
 * Search overlay: keyword field with cancel, hot searches while the keyword is blank, otherwise
 * the results, an error with retry, or the empty text.
 */
@Composable
private fun HomeSearch(
    viewModel: HomeViewModel,
    state: HomeUiState,
    onShowClick: (SiteConcertDto) -> Unit,
) {
    // The focus manager and the nullable keyboard controller are passed on to each SearchItem.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Composed only with the overlay, so the system back button closes search here and behaves
    // normally everywhere else.
    BackHandler(onBack = viewModel::closeSearch)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .belowStatusBar(),
    ) {
        Row(
            modifier = Modifier.padding(start = 18.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is fully controlled: each keystroke goes to onSearchKeywordChange, and the
            // field shows whatever state.searchKeyword holds. The keyboard's search key only hides
            // the keyboard; it starts no search.
            OutlinedTextField(
                value = state.searchKeyword,
                onValueChange = viewModel::onSearchKeywordChange,
                singleLine = true,
                modifier = Modifier.weight(1f),
                placeholder = { Text(text = "搜尋演出") },
                leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandColors.Pink,
                    unfocusedBorderColor = Color.Transparent,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                ),
            )
            TextButton(onClick = viewModel::closeSearch) { Text(text = "取消") }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order of the checks matters. A blank keyword (spaces alone count as blank) shows
            // hot searches even if old results or errors are still in state. After that, loading
            // takes precedence over an error, and an error over an empty result.
            when {
                state.searchKeyword.isBlank() -> item {
                    Column(modifier = Modifier.padding(horizontal = 18.dp)) {
                        HotSearchContent(state.hotSearches, viewModel::selectHotKeyword)
                    }
                }
                state.isSearchLoading -> item { LoadingRow() }
                state.searchError != null -> item {
                    HomeErrorRow(errorMessage = state.searchError, onRetry = viewModel::retrySearch)
                }
                state.searchResults.isEmpty() -> item {
                    Text(
                        text = "暫無相關演出",
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        color = BrandColors.TextSecondary,
                    )
                }
                else -> items(state.searchResults) { show ->
                    SearchItem(show, focusManager, keyboardController, onShowClick)
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 18.dp),
        color = BrandColors.TextPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The shared spinner row for the first load, load-more and search loading.
 */
@Composable
private fun LoadingRow() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
    }
}
