/*
 * Content type function that returns null for every item, whatever it is.
 */
package com.syromex.buyer.ui.price

internal object PopupSearchDropdownNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
