/*
 * No-argument callback bound to one demand at construction, and each call runs openWaiting with
 * that demand's id.
 */
package com.syromex.buyer.ui.request

import com.syromex.buyer.data.repository.RequestDemand

internal class OpenWaitingAction(
    private val viewModel: RequestTicketViewModel,
    private val demand: RequestDemand
) : () -> Unit {
    override fun invoke() {
        viewModel.openWaiting(demand.id)
    }
}
