package com.syromex.buyer.ui.home

/**
 * Search click callback that calls openSearch on the held view model.
 */
private class HomeOpenSearchAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSearch()
    }
}
