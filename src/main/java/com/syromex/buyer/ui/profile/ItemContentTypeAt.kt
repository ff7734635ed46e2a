/*
 * Maps a list index to a content type by reading items[index]; unlike ItemKeyAt's key, the result
 * may be null.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.FaceToFaceOrderDto

class ItemContentTypeAt(
    private val contentType: Function1<FaceToFaceOrderDto, Any?>,
    private val items: List<FaceToFaceOrderDto>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
