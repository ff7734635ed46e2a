package com.syromex.buyer.ui.orders

/**
 * Always yields null, whatever the item, so no per-item key is given.
 */
internal val NullItemKey: (Any?) -> Any? = { null }
