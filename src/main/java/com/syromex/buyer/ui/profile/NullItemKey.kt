package com.syromex.buyer.ui.profile

// Default lazy-list key: items get no explicit key.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Receives the item, not its index; every item gets null.
     */
    override fun invoke(index: Any?): Any? = null
}
