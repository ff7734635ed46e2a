/*
 * Since every item gets the same null type, all items share one content type.
 */
package com.syromex.buyer.ui.profile

// 預設的 contentType：每一項皆回傳 null
class NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
