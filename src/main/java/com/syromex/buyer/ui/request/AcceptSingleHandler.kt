/*
 * Callback object that forwards each Boolean it receives to the view model's setAcceptSingle.
 */
package com.syromex.buyer.ui.request

internal class AcceptSingleHandler(
    private val viewModel: RequestTicketViewModel
) : (Boolean) -> Unit {
    override fun invoke(accept: Boolean) {
        viewModel.setAcceptSingle(accept)
    }
}
