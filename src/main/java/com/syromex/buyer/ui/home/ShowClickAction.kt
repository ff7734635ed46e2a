/*
 * Binds one concert to the show-click callback, giving the card a no-argument action to invoke on
 * tap.
 */
package com.syromex.buyer.ui.home

import com.syromex.buyer.data.remote.SiteConcertDto

internal class ShowClickAction(
    private val onShowClick: (SiteConcertDto) -> Unit,
    private val concert: SiteConcertDto,
) : () -> Unit {
    override fun invoke() {
        onShowClick(concert)
    }
}
