/*
 * Renders the category row as one list item and forwards category clicks to the callback given at
 * construction.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeCategoryItem(
    private val onCategoryClick: (HomeCategoryAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeCategoryRow(
            onCategoryClick = onCategoryClick,
        )
    }
}
