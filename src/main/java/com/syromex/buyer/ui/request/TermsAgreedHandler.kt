/*
 * Callback object that forwards each Boolean it receives to the view model's setTermsAgreed.
 */
package com.syromex.buyer.ui.request

internal class TermsAgreedHandler(
    private val viewModel: RequestTicketViewModel
) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        viewModel.setTermsAgreed(agreed)
    }
}
