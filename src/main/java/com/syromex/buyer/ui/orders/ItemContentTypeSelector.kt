/*
 * Turns a per-item content-type function into an index-based lookup over a list.
 */
package com.syromex.buyer.ui.orders

internal fun <T> itemContentTypeSelector(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
