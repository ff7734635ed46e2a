package com.syromex.buyer.ui.price

internal class PopupSearchDropdownNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = PopupSearchDropdownNoKey()
    }
}
