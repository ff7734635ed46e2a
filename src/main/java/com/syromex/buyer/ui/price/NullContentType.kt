/*
 * Content-type function that ignores its item and always returns null.
 */
package com.syromex.buyer.ui.price

internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {

        return null

    }
}
