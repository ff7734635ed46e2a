/*
 * Immutable snapshot of the address screen: loading flag, loaded addresses, selected id, form
 * visibility and contents, save progress, pending delete, and toast and error messages.
 */
package com.syromex.buyer.ui.checkout

import com.syromex.buyer.data.remote.BuyerAddressDto

data class AddressesUiState(
  val isLoading: Boolean = true,
  val addresses: List<BuyerAddressDto> = emptyList(),
  val selectedId: String = "",
  /** 顯示新增/編輯表單 */
  val showForm: Boolean = false,
  /** 編輯中的地址 id */
  val editingId: String? = null,
  val form: AddressFormState = AddressFormState(),
  val saving: Boolean = false,
  /** 等待確認刪除的地址 id */
  val pendingDeleteId: String? = null,
  val toastMessage: String? = null,
  val errorMessage: String? = null,
)
