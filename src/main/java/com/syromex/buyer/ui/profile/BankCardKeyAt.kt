/*
 * Turns a per-card key function into an index-based one by reading the card at that index.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.BuyerBankCardDto

internal class BankCardKeyAt(
    private val key: (BuyerBankCardDto) -> Any,
    private val items: List<BuyerBankCardDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
