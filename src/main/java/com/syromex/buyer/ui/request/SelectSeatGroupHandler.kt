/*
 * Callback object that passes each seat group string to the view model's selectSeatGroup.
 */
package com.syromex.buyer.ui.request

internal class SelectSeatGroupHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(seatGroup: String) {
        viewModel.selectSeatGroup(seatGroup)
    }
}
