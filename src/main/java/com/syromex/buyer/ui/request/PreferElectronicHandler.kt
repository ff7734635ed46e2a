/*
 * Callback object that forwards each Boolean it receives to the view model's setPreferElectronic.
 */
package com.syromex.buyer.ui.request

internal class PreferElectronicHandler(
    private val viewModel: RequestTicketViewModel
) : (Boolean) -> Unit {
    override fun invoke(prefer: Boolean) {
        viewModel.setPreferElectronic(prefer)
    }
}
