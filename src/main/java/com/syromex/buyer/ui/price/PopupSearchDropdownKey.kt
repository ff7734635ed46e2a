/*
 * Turns an index into a key by applying the key function to the item at that index.
 */
package com.syromex.buyer.ui.price

internal class PopupSearchDropdownKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
