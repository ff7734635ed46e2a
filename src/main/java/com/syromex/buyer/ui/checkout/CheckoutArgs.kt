/*
 * Bundles ticket id, inventory id, event time and quantity into one value.
 */
package com.syromex.buyer.ui.checkout

data class CheckoutArgs(
  val ticketId: String,
  val inventoryId: String,
  val eventTime: String,
  val quantity: Int,
)
