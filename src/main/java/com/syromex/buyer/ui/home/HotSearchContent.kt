/*
 * Renders a bold heading above tags built from the hot-search concerts, and turns a tapped concert
 * into a keyword string for onSelectHotKeyword.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer

import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.ui.theme.BrandColors

@Composable
internal fun LazyItemScope.HotSearchContent(
  hotSearches: List<SiteConcertDto>,
  onSelectHotKeyword: (String) -> Unit,
) {
  Text(
    "熱門搜尋",
    color = BrandColors.TextPrimary,
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
  )
  Spacer(Modifier.height(12.dp))
  // The callback receives a string, not the concert: a name of "  Jazz " sends "Jazz", while a
  // null or whitespace-only name sends displayName instead.
  HotSearchTags(
    concerts = hotSearches,
    onSelect = { c ->
      // Uses the trimmed name, or the display name when the name is blank.
      onSelectHotKeyword(c.name?.trim().orEmpty().ifBlank { c.displayName })
    },
  )
}
