/*
 * Resolves the site's relative or absolute paths into full URLs on two fixed origins. absoluteUrl
 * and coverImageUrl prefix SITE_BASE_URL. seatMapUrl chooses an origin and moves main-site venue
 * SVGs to BUYER_SITE_ORIGIN. displayImageUrl passes through enlargeThumb or coverImageUrl and then
 * proxyIfNeeded. Each entry point trims its input and returns null when that leaves nothing.
 */
package com.syromex.buyer.data.remote

/** 站点地址与图片、座位图 URL 的解析。 */
object SiteConfig {
    const val SITE_BASE_URL = "https://www.concerts.example/"
    const val BUYER_SITE_ORIGIN = "https://shop.concerts.example/"

    /** 首页横幅默认图的相对路径。 */
    const val FALLBACK_BANNER_PATH =
        "uploads/banners/banner_1777272391_69ef064708d2a.webp"

    fun absoluteUrl(relativeOrAbsolute: String?): String? {
        val s = relativeOrAbsolute?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Text with an http or https scheme is returned as is; any other text is appended to
        // SITE_BASE_URL.
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        return SITE_BASE_URL + s.trimStart()
    }

    /**
     * 座位图地址：可能是相对路径或完整 URL；以 < 开头（HTML）则丢弃。
     */
    fun seatMapUrl(raw: String?): String? {
        var s = raw?.trim().orEmpty()
        if (s.isEmpty() || s.startsWith("<")) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            val rel = s.trimStart()
            val pathPart = rel.substringBefore('?').substringBefore('#')
            // Query and fragment are cut off only for this test, so "venues/a.svg?v=2" goes to
            // BUYER_SITE_ORIGIN with its query kept.
            val useBuyOrigin = pathPart.startsWith("venues/") && pathPart.endsWith(".svg", ignoreCase = true)
            val base = if (useBuyOrigin) BUYER_SITE_ORIGIN else SITE_BASE_URL
            s = base + rel
        }
        // 主站 venues 下的 SVG 改写到 BUYER_SITE_ORIGIN，保留查询参数。
        val m = Regex(
            """^https?://(?:www\.)?concerts\.example(/venues/.+\.svg)(\?[^#]*)?$""",
            RegexOption.IGNORE_CASE,
        ).matchEntire(s)
        return if (m != null) {
            val path = m.groupValues[1]
            val query = m.groupValues[2]
            // trimEnd keeps a single slash between origin and path, since the captured path
            // already starts with one.
            BUYER_SITE_ORIGIN.trimEnd('/') + path + query
        } else {
            s
        }
    }

    /**
     * 封面图：完整 URL 直接使用，uploads/、assets/ 开头的补全到站点根，其余补全到 uploads/ 下；
     * 最后统一放大缩略图尺寸。
     */
    fun coverImageUrl(fileName: String?): String? {
        val name = fileName?.trim().orEmpty()
        if (name.isEmpty()) return null
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return enlargeThumb(name)
        }
        if (name.startsWith("uploads/") || name.startsWith("assets/")) {
            return enlargeThumb(SITE_BASE_URL + name.trimStart())
        }
        // A bare name such as "a.jpg" becomes SITE_BASE_URL followed by "uploads/a.jpg".
        return enlargeThumb(SITE_BASE_URL + "uploads/" + name.trimStart())
    }

    /**
     * 把图片路径转成展示 URL：
     * - 已是 http(s) 的全链接仅做清晰度增强；
     * - 相对路径按封面图规则补全；
     * - 最后视需要改写为代理地址。
     */
    fun displayImageUrl(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        val absolute = if (s.startsWith("http://") || s.startsWith("https://")) {
            enlargeThumb(s)
        } else {
            // A null from this branch ends the method with null before any proxy step.
            coverImageUrl(s)
        } ?: return null
        return proxyIfNeeded(absolute)
    }

    /** URL 原样返回。 */
    private fun enlargeThumb(url: String): String = url

    /** Google 图床等域名的图片 URL 原样返回。 */
    private fun proxyIfNeeded(url: String): String = url
}
