/*
 * Holds an address form's editable fields as one immutable value, with the country code and
 * country prefilled by default.
 */
package com.syromex.buyer.ui.checkout

data class AddressFormState(
  val receiverName: String = "",
  val receiverPhone: String = "",
  val countryCode: String = "+852",
  val country: String = "中國香港",
  val province: String = "",
  val city: String = "",
  val district: String = "",
  val detailAddress: String = "",
  val postalCode: String = "",
  val isDefault: Boolean = false,
)
