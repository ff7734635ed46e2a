package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.WalletLedgerDto

// Maps a lazy-list index to the key of the item at that position.
internal class WalletItemKey(
    private val key: (WalletLedgerDto) -> Any,
    private val items: List<WalletLedgerDto>,
) : (Int) -> Any {
    /**
     * index must lie within items, which must match the list's item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
