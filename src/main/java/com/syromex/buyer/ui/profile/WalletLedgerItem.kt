/*
 * Renders the ledger entry at a lazy-list index through LedgerRow; the index must be within the
 * items list.
 */
package com.syromex.buyer.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syromex.buyer.data.remote.WalletLedgerDto

internal class WalletLedgerItem(
    private val items: List<WalletLedgerDto>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        LedgerRow(row = items[index])
    }
}
