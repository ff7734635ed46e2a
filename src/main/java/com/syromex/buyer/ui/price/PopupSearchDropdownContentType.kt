/*
 * Turns an index into a content type by looking up the ticket there and passing it to the supplied
 * function.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.remote.PopupTicketDto

internal class PopupSearchDropdownContentType(
    private val contentType: (PopupTicketDto) -> Any?,
    private val items: List<PopupTicketDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
