/*
 * Turns a list index into a key by passing items[index] to key.
 */
package com.syromex.buyer.ui.price

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {

        return key(items[index])

    }
}
