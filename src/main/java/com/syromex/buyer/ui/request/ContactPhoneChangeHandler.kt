/*
 * Callback object that passes each phone string unchanged to the view model's
 * onContactPhoneChange.
 */
package com.syromex.buyer.ui.request

internal class ContactPhoneChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.onContactPhoneChange(phone)
    }
}
