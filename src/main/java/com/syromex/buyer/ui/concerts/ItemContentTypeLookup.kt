/*
 * Turns an item-to-content-type function into an index-based one over the given list.
 */
package com.syromex.buyer.ui.concerts

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
