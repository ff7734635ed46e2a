/*
 * Lazy-list item composable that shows the content string in an InfoCard under a fixed title; the
 * scope is unused.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ContentInfoCardItem(
    private val content: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {

        InfoCard("演出內容", content)

    }
}
