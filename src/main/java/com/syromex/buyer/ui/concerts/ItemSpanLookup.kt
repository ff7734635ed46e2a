/*
 * Maps a grid index to a cell span by passing the span scope and the item at that index to span.
 */
package com.syromex.buyer.ui.concerts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, as List indexing does.
     */
    override fun invoke(
        gridItemSpanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(gridItemSpanScope, items[index])
}
