/*
 * Lets a lifecycle observer be used as a Compose effect result, so that disposing the effect
 * detaches the observer from its owner's lifecycle.
 */
package com.syromex.buyer.ui.orders

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep receiving lifecycle events after the effect leaves
        // composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
