/*
 * Callback object that passes the quantity as raw, unparsed text to onQuantityChange.
 */
package com.syromex.buyer.ui.request

internal class QuantityChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(quantity: String) {
        viewModel.onQuantityChange(quantity)
    }
}
