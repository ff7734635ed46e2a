/*
 * Routes a checkout payment to a wallet app, a browser or an in-app pay page, and reads the URLs
 * that bring the buyer back. launch walks app-scheme candidates, trying the pay method's preferred
 * packages before any handler. It then falls back to web pages and reports the chosen path as a
 * PayLaunchResult. interceptPayScheme and openWechatPay serve WebView navigation, handing weixin,
 * alipay and intent URIs to installed apps. App starts go through openUrl or openIntentUri, which
 * report a missing activity as false instead of throwing.
 */
package com.syromex.buyer.ui.checkout

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.syromex.buyer.data.repository.PayLaunchPayload
import com.syromex.buyer.data.session.PayReturnTarget
import java.net.URLEncoder
import java.util.Locale

/**
 * Opens app scheme URLs first (installed app), then alternate packages / web pay as fallback.
 */
object CheckoutPayLauncher {
  private const val ALIPAY_CN_PACKAGE = "com.eg.android.AlipayGphone"
  private const val ALIPAY_HK_PACKAGE = "hk.alipay.wallet"
  private const val BUYER_REFERER = "https://shop.merchant.example/"
  private const val WECHAT_PACKAGE = "com.tencent.mm"

  fun launch(
    context: Context,
    payload: PayLaunchPayload,
  ): PayLaunchResult {
    val method = payload.payMethod
    // PAYPAL and any method starting with CARD never try app schemes; payUrl is opened with no
    // package, and an unopenable payUrl gives Failed.
    if (method == "PAYPAL" || method.startsWith("CARD")) {
      return if (openUrl(context, payload.payUrl, null)) {
        PayLaunchResult.OpenBrowser(payload.payUrl)
      } else {
        PayLaunchResult.Failed
      }
    }

    val schemeCandidates = buildSchemeCandidates(payload)
    val preferredPackages = packagesFor(method)

    // For each candidate, installed preferred packages come first, then an unpinned start. For
    // example, ALIPAY_HK with only the CN wallet installed tries the CN package and then any
    // handler before moving to the next candidate.
    for (scheme in schemeCandidates) {
      for (pkg in preferredPackages) {
        if (isInstalled(context, pkg) && openUrl(context, scheme, pkg)) {
          return PayLaunchResult.OpenedApp
        }
      }
      if (openUrl(context, scheme, null)) {
        return PayLaunchResult.OpenedApp
      }
    }

    // When no app opened, an http WECHAT_SUNRATE payUrl is handed back for the caller to load,
    // with false as the second argument, instead of reaching the browser fallback below.
    if (method == "WECHAT_SUNRATE" && payload.payUrl.startsWith("http")) {
      return PayLaunchResult.OpenPayWeb(payload.payUrl, false)
    }

    if (isAlipay(method) && payload.payUrl.startsWith("http")) {
      val alipayScheme = toAlipayScheme(payload.payUrl)
      for (pkg in preferredPackages) {
        if (isInstalled(context, pkg) && openUrl(context, alipayScheme, pkg)) {
          return PayLaunchResult.OpenedApp
        }
      }
      if (openUrl(context, alipayScheme, null)) {
        return PayLaunchResult.OpenedApp
      }
    }

    // This is the last resort for every non-card method, including methods with no preferred
    // packages. A blank payUrl fails here because openUrl rejects blank input.
    if (openUrl(context, payload.payUrl, null)) {
      return PayLaunchResult.OpenBrowser(payload.payUrl)
    }
    return PayLaunchResult.Failed
  }

  /** Hands WeChat or Alipay scheme URLs met in a WebView to the matching app. */
  fun interceptPayScheme(context: Context, url: String): Boolean =
    openWechatPay(context, url) || openAlipayScheme(context, url)

  /**
   * Matching is case-insensitive on the trimmed URL. For intent: URIs, any occurrence of weixin is
   * enough to count.
   */
  fun isWechatPayJump(url: String): Boolean {
    val trimmed = url.trim().lowercase()
    return when {
      trimmed.startsWith("weixin://") -> true
      trimmed.startsWith("weixinpay://") -> true
      trimmed.startsWith("intent:") ->
        trimmed.contains("scheme=weixin") ||
          trimmed.contains("package=$WECHAT_PACKAGE") ||
          trimmed.contains("weixin")
      else -> false
    }
  }

  fun openWechatPay(
    context: Context,
    url: String,
    @Suppress("UNUSED_PARAMETER") refererUrl: String = "",
  ): Boolean {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return false
    return when {
      // Direct schemes are pinned to the WeChat package only when it is installed; otherwise any
      // handler may take them.
      trimmed.startsWith("weixin://", ignoreCase = true) ||
        trimmed.startsWith("weixinpay://", ignoreCase = true) ->
        openUrl(context, trimmed, if (isInstalled(context, WECHAT_PACKAGE)) WECHAT_PACKAGE else null)
      // Only intent: URIs that isWechatPayJump accepts are parsed; other schemes fall through to
      // false so interceptPayScheme can try Alipay next.
      trimmed.startsWith("intent:", ignoreCase = true) && isWechatPayJump(trimmed) ->
        openIntentUri(context, trimmed)
      else -> false
    }
  }

  private fun openAlipayScheme(context: Context, url: String): Boolean {
    val lower = url.trim().lowercase()
    if (!lower.startsWith("alipays://") && !lower.startsWith("alipay://")) {
      return false
    }
    // A URL with "hk" anywhere in it prefers the HK wallet, and any other URL prefers CN. With
    // neither wallet installed, pkg is null and the URL opens unpinned.
    val pkg = when {
      lower.contains("hk") -> when {
        isInstalled(context, ALIPAY_HK_PACKAGE) -> ALIPAY_HK_PACKAGE
        isInstalled(context, ALIPAY_CN_PACKAGE) -> ALIPAY_CN_PACKAGE
        else -> null
      }
      else -> when {
        isInstalled(context, ALIPAY_CN_PACKAGE) -> ALIPAY_CN_PACKAGE
        isInstalled(context, ALIPAY_HK_PACKAGE) -> ALIPAY_HK_PACKAGE
        else -> null
      }
    }
    return openUrl(context, url.trim(), pkg)
  }

  private fun openIntentUri(context: Context, url: String): Boolean =
    try {
      // parseUri throws on a malformed URI, which sends control to the rebuild path in the catch
      // block.
      val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      // Clearing component and selector and masking the grant flags leaves the intent to resolve
      // by action, data, category and package only, with no URI permissions passed on.
      intent.component = null
      intent.selector = null
      intent.flags = intent.flags and (
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        ).inv()
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // A package named in the URI is kept; only a missing one is filled with WeChat, and only
      // when it is installed.
      if (intent.`package`.isNullOrBlank() && isInstalled(context, WECHAT_PACKAGE)) {
        intent.`package` = WECHAT_PACKAGE
      }
      context.startActivity(intent)
      true
    } catch (_: Exception) {
      // Rebuild "<scheme>://<path>" from the intent URI when it cannot be parsed or started.
      val scheme = url.substringAfter("scheme=", "").substringBefore(";").ifBlank { null }
      val fallback = if (scheme != null) {
        "$scheme://" + url.substringAfter("intent://").substringBefore("#")
      } else {
        null
      }
      if (!fallback.isNullOrBlank()) {
        openUrl(context, fallback, if (isInstalled(context, WECHAT_PACKAGE)) WECHAT_PACKAGE else null)
      } else {
        false
      }
    }

  /** True when the URL is the merchant's pay-return page or pay deep link. */
  fun isMerchantReturnUrl(url: String): Boolean {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    if (uri.scheme.equals("syromex", ignoreCase = true) &&
      uri.host.equals("pay", ignoreCase = true)
    ) {
      return true
    }
    val host = uri.host.orEmpty().lowercase()
    val path = uri.path.orEmpty()
    return host.contains("merchant.example") &&
      path.contains("order-pay-return")
  }

  fun orderIdFromReturnUrl(url: String): String? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // A missing, blank or whitespace-only orderId gives null, so callers handle a single no-id
    // case.
    return uri.getQueryParameter("orderId")?.trim()?.takeIf { it.isNotEmpty() }
  }

  /** Reads the PayPal "token" query parameter from a return URL. */
  fun paypalTokenFromReturnUrl(url: String): String? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    return uri.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() }
  }

  fun targetFromReturnUrl(url: String): PayReturnTarget {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return PayReturnTarget.RESULT
    // Matching is case-insensitive. A missing or unknown target, or a URL that fails to parse,
    // falls back to RESULT.
    return when (uri.getQueryParameter("target")?.trim()?.lowercase()) {
      "orders" -> PayReturnTarget.ORDERS
      "wallet" -> PayReturnTarget.WALLET
      "home" -> PayReturnTarget.HOME
      else -> PayReturnTarget.RESULT
    }
  }

  fun buyerReferer(): String = BUYER_REFERER

  /**
   * For example, ALIPAY_CN with a blank schemeUrl and an https payUrl yields one entry, the
   * converted alipays URL. distinct drops a schemeUrl that equals payUrl, so no scheme is started
   * twice.
   */
  private fun buildSchemeCandidates(payload: PayLaunchPayload): List<String> =
    buildList {
      val scheme = payload.schemeUrl.trim()
      if (isAppScheme(scheme)) add(scheme)
      val pay = payload.payUrl.trim()
      if (isAppScheme(pay)) add(pay)
      if (isAlipay(payload.payMethod) && payload.payUrl.startsWith("http")) {
        add(toAlipayScheme(payload.payUrl))
      }
    }.distinct()

  private fun isAlipay(method: String) = method == "ALIPAY_CN" || method == "ALIPAY_HK"

  private fun isAppScheme(url: String): Boolean {
    val lower = url.lowercase()
    return lower.startsWith("alipays://") ||
      lower.startsWith("alipay://") ||
      lower.startsWith("weixin://") ||
      lower.startsWith("weixinpay://")
  }

  /**
   * The whole http URL is URL-encoded as the qrcode value, so its own ? and & characters don't
   * split the outer query.
   */
  private fun toAlipayScheme(httpsUrl: String): String =
    "alipays://platformapi/startapp?saId=10000007&qrcode=" +
      URLEncoder.encode(httpsUrl, Charsets.UTF_8.name())

  /**
   * List order is the preference order used by launch. Methods other than these three get no
   * packages and are only ever opened unpinned.
   */
  private fun packagesFor(method: String): List<String> =
    when (method) {
      "ALIPAY_HK" -> listOf(ALIPAY_HK_PACKAGE, ALIPAY_CN_PACKAGE)
      "ALIPAY_CN" -> listOf(ALIPAY_CN_PACKAGE, ALIPAY_HK_PACKAGE)
      "WECHAT_SUNRATE" -> listOf(WECHAT_PACKAGE)
      else -> emptyList()
    }

  private fun isInstalled(context: Context, packageName: String): Boolean =
    try {
      // Flags 0 only checks that the package exists; only NameNotFoundException is turned into
      // false.
      context.packageManager.getPackageInfo(packageName, 0)
      true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }

  private fun openUrl(context: Context, url: String, packageName: String?): Boolean {
    if (url.isBlank()) return false
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (!packageName.isNullOrBlank()) setPackage(packageName)
    }
    return try {
      context.startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      // When a pinned package has no matching activity, the start is retried once without a
      // package so another handler can take the URL. An unpinned failure returns false directly.
      if (!packageName.isNullOrBlank()) {
        try {
          context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
          )
          true
        } catch (_: ActivityNotFoundException) {
          false
        }
      } else {
        false
      }
    }
  }
}
