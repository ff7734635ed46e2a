/*
 * Venue list hard-coded into an object and built once on first use, with no network call. Each
 * entry's slug also builds its image and detail URLs in VenueItem.
 */
package com.syromex.buyer.data.remote

/** 場館靜態列表。 */
object VenueCatalog {
    /**
     * The list order is the display order, and only the first three entries set hot. Capacity
     * stays text because values such as "50,000+" are not plain numbers.
     */
    val venues: List<VenueItem> = listOf(
        VenueItem("kai-tak-main-stadium", "啟德主場館", "啟德體育園", "50,000+", hot = true),
        VenueItem("kai-tak-arena", "啟德體育館", "啟德體育園", "10,000+", hot = true),
        VenueItem("hong-kong-coliseum", "紅磡香港體育館", "紅磡", "12,500", hot = true),
        VenueItem("asiaworld-expo", "亞洲國際博覽館", "赤鱲角", "14,000"),
        VenueItem("macpherson-stadium", "麥花臣場館", "旺角", "2,000"),
        VenueItem("hkcec", "香港會議展覽中心", "灣仔", "5,000+"),
        VenueItem("central-harbourfront-event-space", "中環海濱活動空間", "中環", "10,000+"),
        VenueItem("hong-kong-cultural-centre", "香港文化中心", "尖沙咀", "2,700"),
        VenueItem("tides", "TIDES", "黃埔", "1,800"),
        VenueItem("axa-dreamland", "AXA 安盛創夢館", "西沙 GO PARK", "3,000"),
        VenueItem("queen-elizabeth-stadium", "伊利沙伯體育館", "灣仔", "3,500"),
    )
}
