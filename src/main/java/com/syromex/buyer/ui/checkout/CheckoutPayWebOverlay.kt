/*
 * Shows a payment web page full screen above the checkout, with a close row on top. One controller
 * is built per url and wraps the WebView. The close button, system back and a callback from the
 * controller all lead to onClose.
 */
package com.syromex.buyer.ui.checkout

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 微信 H5 支付整屏覆盖层:顶部一行关闭按钮和标题,下方由
 * [WechatPayWebController] 提供的 WebView 占满剩余空间。
 * 离开组合时销毁 controller。
 */
@Composable
fun CheckoutPayWebOverlay(
    url: String,
    @Suppress("UNUSED_PARAMETER") visible: Boolean = false,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The controller is kept across recompositions, so its callback reads this state when it fires
    // and reaches the newest onClose without rebuilding the controller.
    val currentOnClose by rememberUpdatedState(onClose)
    // url 变化时重建 controller
    val controller = remember(url) {
        WechatPayWebController(context, url) { currentOnClose() }
    }
    // Keyed on controller: when url changes, the old controller is destroyed as its replacement
    // arrives, and the current one is destroyed when the overlay leaves composition.
    DisposableEffect(controller) { onDispose { controller.destroy() } }

    // While the overlay is composed, system back closes it rather than reaching the screen
    // beneath.
    BackHandler(onBack = onClose)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, "Close")
            }
            Text(
                "正在打開微信支付…",
                color = BrandColors.TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The factory does not create a view; it hands over the controller's existing WebView.
        // weight(1f) gives it all height left below the header row.
        AndroidView(
            factory = { controller.webView },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}
