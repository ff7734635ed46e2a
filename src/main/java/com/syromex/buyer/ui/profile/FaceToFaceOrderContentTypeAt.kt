/*
 * Maps a list index to a content type by reading items[index]; unlike FaceToFaceOrderKeyAt's key,
 * the result may be null.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.FaceToFaceOrderDto

class FaceToFaceOrderContentTypeAt(
    private val contentType: (FaceToFaceOrderDto) -> Any?,
    private val items: List<FaceToFaceOrderDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
