/*
 * Function object that forwards every call to the view model's confirmDelete.
 */
package com.syromex.buyer.ui.checkout

internal class ConfirmDeleteAction(
  private val viewModel: AddressesViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.confirmDelete()
  }
}
