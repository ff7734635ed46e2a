package com.syromex.buyer.ui.request

/**
 * Forwards each keyword edit to the view model unchanged; holds no state.
 */
internal class KeywordChangeHandler(
    private val viewModel: RequestTicketViewModel
) : Function1<String, Unit> {
    override fun invoke(keyword: String) {
        viewModel.onKeywordChange(keyword)
    }
}
