/*
 * Adapts an item-based content-type function to an index-based one by looking up each card in
 * items.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.BuyerBankCardDto

internal class BankCardContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<BuyerBankCardDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
