/*
 * Function object that forwards each invocation to the view model's confirmCancelDemand.
 */
package com.syromex.buyer.ui.request

internal class ConfirmCancelDemandAction(private val viewModel: RequestTicketViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.confirmCancelDemand()
  }
}
