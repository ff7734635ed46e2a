package com.syromex.buyer.ui.profile

// Default content type for list items: none.
internal object NoContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item gets a content type of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
