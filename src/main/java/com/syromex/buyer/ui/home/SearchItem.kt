/*
 * Wraps a search result card so a tap first clears focus and hides the soft keyboard, then passes
 * the concert to onShowClick.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.syromex.buyer.data.remote.SiteConcertDto

@Composable
internal fun LazyItemScope.SearchItem(
  show: SiteConcertDto,
  focusManager: FocusManager,
  keyboardController: SoftwareKeyboardController?,
  onShowClick: (SiteConcertDto) -> Unit,
) {
  // With a null keyboardController, only focus is cleared.
  ShowListCard(concert = show, onClick = {
    focusManager.clearFocus(true)
    keyboardController?.hide()
    onShowClick(show)
  })
}
