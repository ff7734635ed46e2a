/*
 * Puts the show's introduction, built by DetailIntro from the whole ShowDetail, in a white detail
 * band without a section header.
 */
package com.syromex.buyer.ui.show

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.ShowDetail

/** 詳情介紹區塊 → [DetailIntro]。 */
internal class ShowDetailIntroItem(private val detail: ShowDetail) {

    @Composable
    fun invoke(item: LazyItemScope) {
        DetailBand(BandWhite) {
            DetailIntro(detail = detail)
        }
    }
}
