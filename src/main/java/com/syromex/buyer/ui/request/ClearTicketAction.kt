/*
 * No-argument callback object, and each call runs the view model's clearTicket.
 */
package com.syromex.buyer.ui.request

internal class ClearTicketAction(
    private val viewModel: RequestTicketViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearTicket()
    }
}
