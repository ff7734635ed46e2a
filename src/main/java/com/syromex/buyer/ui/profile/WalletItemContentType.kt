package com.syromex.buyer.ui.profile

// Maps a lazy-list index to the content type of the item at that position.
internal class WalletItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * index must lie within items, which must match the list's item count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
