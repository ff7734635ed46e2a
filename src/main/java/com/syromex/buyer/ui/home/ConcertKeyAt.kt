/*
 * Turns a per-concert key function into a lookup by index, so each key follows its concert rather
 * than its position.
 */
package com.syromex.buyer.ui.home

import com.syromex.buyer.data.remote.SiteConcertDto

internal class ConcertKeyAt(
    private val key: (SiteConcertDto) -> Any,
    private val items: List<SiteConcertDto>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
