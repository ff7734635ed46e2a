package com.syromex.buyer.ui.request

/**
 * Forwards each contact phone edit unchanged as raw text.
 */
internal class ContactPhoneChangeHandler(
    private val viewModel: RequestTicketViewModel
) : Function1<String, Unit> {
    override fun invoke(phone: String) {
        viewModel.onContactPhoneChange(phone)
    }
}
