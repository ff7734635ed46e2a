package com.syromex.buyer.ui.checkout

/**
 * Binds cancelDelete to one view model as a plain () -> Unit callback.
 */
internal class CancelDeleteReference(
  private val receiver: AddressesViewModel,
) : Function0<Unit> {
  override fun invoke() {
    receiver.cancelDelete()
  }
}
