/*
 * Hosts the Compose UI and routes payment-return deep links into the shared PayReturnStore, both
 * on launch and when a running instance receives a new intent. Each resume also asks the session
 * store to purge an expired session.
 */
package com.syromex.buyer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.syromex.buyer.data.session.PayReturnStore
import com.syromex.buyer.ui.checkout.CheckoutPayLauncher

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a return link that starts the activity; a link arriving while it already exists
        // comes through onNewIntent instead.
        handlePayReturn(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
        )
        setContent {
            BuyerApp()
        }
    }

    override fun onResume() {
        super.onResume()
        (applicationContext as BuyerApplication).sessionStore.purgeIfExpired()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see the return link rather than
        // the original launch intent.
        setIntent(intent)
        handlePayReturn(intent)
    }

    private fun handlePayReturn(intent: Intent?) {
        // Intents with no data URI, or with a URI that is not a merchant return URL, are ignored.
        val uri = intent?.data?.toString() ?: return
        if (!CheckoutPayLauncher.isMerchantReturnUrl(uri)) return
        (applicationContext as BuyerApplication).payReturnStore.emit(
            orderId = CheckoutPayLauncher.orderIdFromReturnUrl(uri),
            paypalToken = CheckoutPayLauncher.paypalTokenFromReturnUrl(uri),
            target = CheckoutPayLauncher.targetFromReturnUrl(uri),
        )
    }
}
