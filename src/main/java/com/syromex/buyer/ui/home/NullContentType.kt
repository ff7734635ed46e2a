/*
 * Ignores its argument and always returns null, so every item shares one content type.
 */
package com.syromex.buyer.ui.home

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
