/*
 * Hosts a WeChat H5 payment page in a WebView and decides where each navigation the page attempts
 * should go. A merchant return URL ends the flow through onClose, and a WeChat Pay jump is handed
 * to the WeChat app with the buyer Referer. Anything else goes to interceptPayScheme. The WebView
 * is built and starts loading as soon as the controller is constructed, so the owner must call
 * destroy when finished.
 */
package com.syromex.buyer.ui.checkout

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 微信 H5 支付用的 WebView：以商戶 Referer 載入支付頁，微信跳轉交給微信 app，
 * 到達商戶支付返回頁（或返回 scheme）時呼叫 [onClose]。
 */
@SuppressLint("SetJavaScriptEnabled")
class WechatPayWebController(
    private val context: Context,
    url: String,
    private val onClose: () -> Unit,
) {
    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val next = request.url.toString()
                // The return URL is checked first, so a URL that matches both tests closes the
                // page instead of opening WeChat.
                if (CheckoutPayLauncher.isMerchantReturnUrl(next)) {
                    onClose()
                    return true
                }
                if (CheckoutPayLauncher.isWechatPayJump(next)) {
                    CheckoutPayLauncher.openWechatPay(context, next, CheckoutPayLauncher.buyerReferer())
                    return true
                }
                // Other app schemes (Alipay) go to their app; http(s) pages stay in the WebView.
                return CheckoutPayLauncher.interceptPayScheme(context, next)
            }
        }
        // The Referer header is attached to this initial load only.
        loadUrl(url, mapOf("Referer" to CheckoutPayLauncher.buyerReferer()))
    }

    fun destroy() {
        webView.stopLoading()
        webView.destroy()
    }
}
