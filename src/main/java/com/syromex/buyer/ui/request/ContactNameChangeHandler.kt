/*
 * Callback object that passes each name string unchanged to the view model's onContactNameChange.
 */
package com.syromex.buyer.ui.request

internal class ContactNameChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onContactNameChange(name)
    }
}
