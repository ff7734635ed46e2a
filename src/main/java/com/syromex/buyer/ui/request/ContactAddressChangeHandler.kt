/*
 * Callback object that passes each address string unchanged to the view model's
 * onContactAddressChange.
 */
package com.syromex.buyer.ui.request

internal class ContactAddressChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(address: String) {
        viewModel.onContactAddressChange(address)
    }
}
