/*
 * Adapts closeQtyDialog on the view model into a no-argument callback object.
 */
package com.syromex.buyer.ui.price

internal class CloseQtyDialogAction(
    private val viewModel: TicketListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeQtyDialog()
    }
}
