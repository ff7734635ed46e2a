/*
 * Callback object that forwards each Boolean it receives to the view model's setAcceptTwoPairs.
 */
package com.syromex.buyer.ui.request

internal class AcceptTwoPairsHandler(
    private val viewModel: RequestTicketViewModel
) : (Boolean) -> Unit {
    override fun invoke(accept: Boolean) {
        viewModel.setAcceptTwoPairs(accept)
    }
}
