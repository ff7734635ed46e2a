/*
 * Wraps the view model's refresh as a no-argument callback for the error row's retry.
 */
package com.syromex.buyer.ui.home

internal class HomeRefreshAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
