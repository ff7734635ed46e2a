/*
 * Callback object that passes each tier string to the view model's selectTier.
 */
package com.syromex.buyer.ui.request

internal class SelectTierHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(tier: String) {
        viewModel.selectTier(tier)
    }
}
