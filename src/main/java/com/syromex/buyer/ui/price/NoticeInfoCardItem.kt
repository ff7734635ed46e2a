/*
 * Lazy-list item composable that shows the notice string in an InfoCard under a fixed title; the
 * scope is unused.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NoticeInfoCardItem(
    private val notice: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {

        InfoCard("買票須知", notice)

    }
}
