/*
 * Turns a per-concert content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package com.syromex.buyer.ui.home

import com.syromex.buyer.data.remote.SiteConcertDto

internal class ConcertContentTypeAt(
    private val contentType: (SiteConcertDto) -> Any?,
    private val items: List<SiteConcertDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
