/*
 * Content-type function that returns null for any item.
 */
package com.syromex.buyer.ui.concerts

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
