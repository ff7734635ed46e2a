/*
 * Callback object that forwards each Boolean it receives to the view model's setNeedConsecutive.
 */
package com.syromex.buyer.ui.request

internal class NeedConsecutiveHandler(
    private val viewModel: RequestTicketViewModel
) : (Boolean) -> Unit {
    override fun invoke(needConsecutive: Boolean) {
        viewModel.setNeedConsecutive(needConsecutive)
    }
}
