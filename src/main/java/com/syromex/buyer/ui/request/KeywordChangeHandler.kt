/*
 * Callback object that passes each keyword string unchanged to the view model's onKeywordChange.
 */
package com.syromex.buyer.ui.request

internal class KeywordChangeHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        viewModel.onKeywordChange(keyword)
    }
}
