/*
 * Callback object that passes each remark string unchanged to the view model's onRemarkChange.
 */
package com.syromex.buyer.ui.request

internal class RemarkChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(remark: String) {
        viewModel.onRemarkChange(remark)
    }
}
