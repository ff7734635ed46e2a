/*
 * Lazy-list entry that delegates straight to ShowHero, with no DetailBand wrapper. It hands over
 * the detail plus the back and open-URL callbacks unchanged.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

internal class ShowHeroItem(
    private val detail: ShowDetail,
    private val onBack: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ShowHero(detail = detail, onBack = onBack, onOpenUrl = onOpenUrl)
    }
}
