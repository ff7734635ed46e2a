/*
 * Turns a per-item key function into an index-based key lookup over a list.
 */
package com.syromex.buyer.ui.orders

internal fun <T> itemKeySelector(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index: Int -> key(items[index]) }
