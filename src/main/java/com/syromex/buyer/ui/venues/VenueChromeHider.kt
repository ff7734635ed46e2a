package com.syromex.buyer.ui.venues

import android.webkit.WebView

/**
 * Injects CSS into the venues WebView to hide the site's own chrome: header,
 * sticky category nav, mobile tab bar, off-canvas menu, floating buttons and
 * footer. The page's top and bottom spacing is reset so the content starts at
 * the WebView's top edge.
 *
 * The style element has a fixed id, so applying it again replaces the earlier
 * rules instead of adding another copy.
 */
object VenueChromeHider {
    /**
     * The IIFE keeps css and style out of the page's global scope. The !important flags let these
     * rules override the site's own styles. Dropping the tbn-has-mobile-tabbar class switches off
     * the site's rules keyed on it, and the reset for that class covers the case where it gets
     * added back.
     */
    private val script = """
        (function() {
          var css = `
            .header__area, #header-sticky, #header, header.header__area,
            .tbn-mobile-catnav, .tbn-mobile-catnav-offset,
            .tbn-mobile-tabbar, .mean-container, .mean-bar, .mean-nav,
            .offcanvas__info, .offcanvas__overlay, .offcanvas__overlay-white, .fix,
            .mouseCursor, .btn-whatsapp-pulse, .btn-whatsapp-pulse-border,
            footer, .ms-footer-bg, .ms-footer-top, .ms-footer-overlay,
            .progress-wrap, #back-top, .back-to-top, .tbn-pref-modal,
            .onlyformobilemenu, .header__action-btns {
              display: none !important;
              visibility: hidden !important;
              pointer-events: none !important;
              height: 0 !important;
              min-height: 0 !important;
              overflow: hidden !important;
            }
            html, body {
              padding-top: 0 !important;
              margin-top: 0 !important;
              padding-bottom: 0 !important;
              scroll-padding-top: 0 !important;
              scroll-padding-bottom: 0 !important;
            }
            html.tbn-has-mobile-tabbar, html.tbn-has-mobile-tabbar body {
              padding-bottom: 0 !important;
            }
            .ms-all-content, .venues-page-content, .venue-detail-page, main {
              padding-top: 0 !important;
              margin-top: 0 !important;
            }
            .kt-hero { margin-top: 0 !important; }
          `;
          var style = document.getElementById('tbn-app-hide-chrome');
          if (!style) {
            style = document.createElement('style');
            style.id = 'tbn-app-hide-chrome';
            (document.head || document.documentElement).appendChild(style);
          }
          style.textContent = css;
          document.documentElement.classList.remove('tbn-has-mobile-tabbar');
        })();
    """.trimIndent()

    /**
     * A null WebView is a no-op. A navigation replaces the document and its style element, so the
     * rules last only for the page loaded when this runs.
     */
    fun apply(webView: WebView?) {
        // Android requires this call on the UI thread; the script's result is discarded.
        webView?.evaluateJavascript(script, null)
    }
}
