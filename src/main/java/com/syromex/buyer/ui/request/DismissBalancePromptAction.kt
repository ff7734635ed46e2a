/*
 * Forwards each invocation to dismissDialogs, exactly as AcknowledgeBalancePromptAction does.
 */
package com.syromex.buyer.ui.request

internal class DismissBalancePromptAction(private val viewModel: RequestTicketViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.dismissDialogs()
  }
}
