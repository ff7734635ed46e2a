/*
 * Turns a per-order key function into one that takes an index by reading items[index]; an
 * out-of-range index throws.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.FaceToFaceOrderDto

class FaceToFaceOrderKeyAt(
    private val key: (FaceToFaceOrderDto) -> Any,
    private val items: List<FaceToFaceOrderDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
