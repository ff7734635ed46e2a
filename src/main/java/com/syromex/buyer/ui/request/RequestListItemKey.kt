/*
 * Turns a per-demand key function into an index lookup over the captured list; the keys it returns
 * are never null.
 */
package com.syromex.buyer.ui.request

import com.syromex.buyer.data.repository.RequestDemand

class RequestListItemKey(private val key: (RequestDemand) -> Any, private val items: List<RequestDemand>) :
    (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
