package com.syromex.buyer.ui.orders

/**
 * Always yields null, whatever the item, so no per-item content type is given.
 */
internal val NullContentType: (Any?) -> Any? = { null }
