/*
 * Returns null for every item, whatever is passed, including null.
 */
package com.syromex.buyer.ui.request

object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
    return null
  }
}
