package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Only forwards the category click handler; the row takes nothing else.
 */
private class HomeCategoryItem(
    private val onCategoryClick: (HomeCategoryAction) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HomeCategoryRow(
            onCategoryClick = onCategoryClick,
        )
    }
}
