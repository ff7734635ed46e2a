/*
 * Turns a per-demand content-type function into an index lookup over the captured list; an index
 * outside the list throws.
 */
package com.syromex.buyer.ui.request

import com.syromex.buyer.data.repository.RequestDemand

class RequestListContentType(
    private val contentType: (RequestDemand) -> Any?,
    private val items: List<RequestDemand>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
