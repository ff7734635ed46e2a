/*
 * Callback object that passes each budget string unchanged to the view model's onBudgetChange.
 */
package com.syromex.buyer.ui.request

internal class BudgetChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(budget: String) {
        viewModel.onBudgetChange(budget)
    }
}
