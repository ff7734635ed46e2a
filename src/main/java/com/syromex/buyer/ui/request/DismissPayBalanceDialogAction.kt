/*
 * Function object whose every invocation calls the view model's dismissDialogs.
 */
package com.syromex.buyer.ui.request

internal class DismissPayBalanceDialogAction(private val viewModel: RequestTicketViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.dismissDialogs()
  }
}
