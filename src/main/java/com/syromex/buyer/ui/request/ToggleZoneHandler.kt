/*
 * Callback object that passes each zone string to the view model's toggleZone.
 */
package com.syromex.buyer.ui.request

internal class ToggleZoneHandler(
    private val viewModel: RequestTicketViewModel
) : (String) -> Unit {
    override fun invoke(zone: String) {
        viewModel.toggleZone(zone)
    }
}
