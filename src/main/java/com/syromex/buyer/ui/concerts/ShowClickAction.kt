/*
 * Zero-argument click handler that passes its bound concert to the given callback when invoked.
 */
package com.syromex.buyer.ui.concerts

import com.syromex.buyer.data.remote.SiteConcertDto

/** 海报点击回调，传入对应演出 */
internal class ShowClickAction(
    private val onShowClick: (SiteConcertDto) -> Unit,
    private val concert: SiteConcertDto,
) : () -> Unit {
    override fun invoke() {
        onShowClick(concert)
    }
}
