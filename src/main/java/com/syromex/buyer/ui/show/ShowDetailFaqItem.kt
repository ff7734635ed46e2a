/*
 * Shows the show's FAQ list in a lavender detail band, under a header whose subtitle says to tap a
 * question for its answer.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

/** 常見問題 → [FaqList]。 */
internal class ShowDetailFaqItem(private val detail: ShowDetail) {

    @Composable
    fun invoke(item: LazyItemScope) {
        DetailBand(BandLavender) {
            SectionHeader("常見問題", "點擊問題展開答案")
            FaqList(faqs = detail.faqs)
        }
    }
}
