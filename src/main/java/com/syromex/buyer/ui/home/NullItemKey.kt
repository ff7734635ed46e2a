package com.syromex.buyer.ui.home

/**
 * Always returns null, whatever item it is given.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
