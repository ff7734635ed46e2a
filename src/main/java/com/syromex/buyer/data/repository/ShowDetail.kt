package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.ConcertTitle

/** 演唱会详情。 */
data class ShowDetail(
    val title: String,
    val artistName: String,
    val generalTitle: String,
    val posterUrl: String?,
    val backgroundUrl: String?,
    val tipCoverUrl: String?,
    val mapImageUrl: String?,
    val artistImageUrl: String?,
    val venueName: String,
    val venueAddress: String,
    val dateRange: String,
    val prices: String,
    val introduction: String,
    val notice: String,
    val noticeImages: List<String>,
    val artistProfile: String,
    val ticketUrl: String,
    val whatsappUrl: String,
    val mapQuery: String,
    val mapEmbedUrl: String,
    val sessions: List<ShowSession>,
    val faqs: List<ShowFaq>,
    val songs: List<String>,
    val links: List<ShowLink>,
    val transports: List<ShowTransport>,
    val news: List<ShowNewsItem>,
) {
    /** 由 artistName 与 title 经 ConcertTitle.combine 组合出的标题。 */
    val headline: String
        get() = ConcertTitle.combine(artistName, title)
}
