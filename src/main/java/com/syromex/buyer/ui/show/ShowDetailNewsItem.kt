/*
 * Lists a show's latest news as rows in a lavender band under a header, passing a tapped row's
 * idOrSlug to onOpenNews.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

/** 最新消息 → [NewsRow]，點擊時以消息的 idOrSlug 呼叫 [onOpenNews]。 */
internal class ShowDetailNewsItem(
    private val detail: ShowDetail,
    private val onOpenNews: (String) -> Unit,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        DetailBand(BandLavender) {
            SectionHeader("最新消息")
            // Rows follow list order; an empty news list leaves only the header.
            detail.news.forEach { newsItem ->
                NewsRow(item = newsItem, onClick = { onOpenNews(newsItem.idOrSlug) })
            }
        }
    }
}
