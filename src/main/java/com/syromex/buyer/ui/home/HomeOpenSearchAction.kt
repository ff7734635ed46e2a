/*
 * Wraps the view model's search opening as a plain no-argument callback.
 */
package com.syromex.buyer.ui.home

internal class HomeOpenSearchAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSearch()
    }
}
