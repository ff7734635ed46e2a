/*
 * Forwards each chosen value, such as a chip's raw event time, to selectDate.
 */
package com.syromex.buyer.ui.request

internal class SelectDateHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.selectDate(date)
    }
}
