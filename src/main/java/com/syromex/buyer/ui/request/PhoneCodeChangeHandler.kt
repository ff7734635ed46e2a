/*
 * Callback object that passes each code string unchanged to the view model's onPhoneCodeChange.
 */
package com.syromex.buyer.ui.request

internal class PhoneCodeChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onPhoneCodeChange(code)
    }
}
