/*
 * Function object that forwards each invocation to the view model's confirmPayBalance.
 */
package com.syromex.buyer.ui.request

internal class ConfirmPayBalanceAction(private val viewModel: RequestTicketViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.confirmPayBalance()
  }
}
