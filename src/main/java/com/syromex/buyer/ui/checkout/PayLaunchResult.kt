package com.syromex.buyer.ui.checkout

/** 發起支付的回傳結果（由 ViewModel 決策、由 UI 執行導覽/開啟） */
sealed class PayLaunchResult {
    /** 發起或喚起失敗 */
    data object Failed : PayLaunchResult()

    /**
     * 以瀏覽器開啟指定網址。
     */
    data class OpenBrowser(
        val url: String
    ) : PayLaunchResult()

    /**
     * 開啟支付 Web URL。
     * @param useWechatUserAgent 是否以 WeChat UA 載入支付網址
     */
    data class OpenPayWeb(
        val url: String,
        val useWechatUserAgent: Boolean = false
    ) : PayLaunchResult()

    /** 已喚起支付 app */
    data object OpenedApp : PayLaunchResult()
}
