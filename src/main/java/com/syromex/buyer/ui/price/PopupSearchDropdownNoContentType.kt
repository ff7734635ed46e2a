package com.syromex.buyer.ui.price

internal class PopupSearchDropdownNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = PopupSearchDropdownNoContentType()
    }
}
