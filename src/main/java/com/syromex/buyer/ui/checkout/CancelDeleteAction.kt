package com.syromex.buyer.ui.checkout

/**
 * Binds cancelDelete to one view model as a plain () -> Unit callback.
 */
internal class CancelDeleteAction(
  private val viewModel: AddressesViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.cancelDelete()
  }
}
