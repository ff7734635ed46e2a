/*
 * Wraps the smart-matching and auth APIs for the buyer side. Each suspend call goes through
 * unwrap, which turns a non-success envelope or missing data into an AuthException that carries
 * either the server message or a Chinese fallback text. The two toDemand overloads map demand
 * responses, from both list items and detail payloads, into RequestDemand and also fill a
 * formatted event label. The remaining plain functions hold no state and turn raw codes, option
 * lists and price data into labels, budget ranges and a starting budget; budgetBounds feeds
 * initialBudget.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.AnyValues
import com.syromex.buyer.data.remote.ApiEnvelope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthApi
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.AuthUser
import com.syromex.buyer.data.remote.BuyerWalletDto
import com.syromex.buyer.data.remote.CreateSmDemandRequest
import com.syromex.buyer.data.remote.MatchMarketPriceDto
import com.syromex.buyer.data.remote.MatchTicketDto
import com.syromex.buyer.data.remote.MatchTicketOptionsDto
import com.syromex.buyer.data.remote.PaySmBalanceRequest
import com.syromex.buyer.data.remote.SmDemandDetailDto
import com.syromex.buyer.data.remote.SmDemandDto
import com.syromex.buyer.data.remote.SmartMatchingApi
import com.syromex.buyer.ui.show.ShowText

const val SM_DEPOSIT_PER_TICKET = 300.0

/** Buyer-facing smart matching (智慧配票). */
class SmartMatchingRepository(
    private val smartMatchingApi: SmartMatchingApi,
    private val authApi: AuthApi,
) {
    suspend fun listTickets(): List<MatchTicketDto> =
        unwrap(smartMatchingApi.listPublicTickets(), "載入可求票演出失敗")

    /**
     * A blank or null eventTime is passed to the API as null, so no blank value is ever sent.
     */
    suspend fun loadOptions(ticketId: String, eventTime: String? = null): MatchTicketOptionsDto =
        unwrap(smartMatchingApi.getTicketOptions(ticketId, eventTime?.takeIf { it.isNotBlank() }), "載入場次與票檔失敗")

    suspend fun loadWallet(): BuyerWalletDto =
        unwrap(smartMatchingApi.getWallet(), "載入錢包失敗")

    /** Returns null when the lookup fails. */
    suspend fun loadCurrentUser(userId: String): AuthUser? =
        runCatching { unwrap(authApi.searchUser(userId), "載入用戶資料失敗") }.getOrNull()

    /**
     * Every list item goes through the list-item toDemand overload, so matchHint is always empty
     * in these results.
     */
    suspend fun listDemands(): List<RequestDemand> =
        unwrap(smartMatchingApi.listDemands(), "載入求票記錄失敗").map(::toDemand)

    /**
     * Uses the detail overload, which prefers the nested demand's fields and falls back to the
     * top-level ones.
     */
    suspend fun getDemand(demandId: String): RequestDemand =
        toDemand(unwrap(smartMatchingApi.getDemand(demandId), "載入求票詳情失敗"))

    suspend fun createDemand(body: CreateSmDemandRequest): String {
        val envelope = unwrap(smartMatchingApi.createDemand(body), "求票需求建立失敗")
        // A success envelope with a blank createdId still counts as a failure, so callers get
        // either a non-blank id or an exception.
        return envelope.createdId.ifBlank { throw AuthException("求票需求建立失敗，請稍後重試") }
    }

    suspend fun payBalance(demandId: String) {
        // The returned data is discarded; only success or the thrown AuthException matters, as in
        // cancelDemand.
        unwrap(smartMatchingApi.payBalance(demandId, PaySmBalanceRequest(true)), "支付尾款失敗")
    }

    suspend fun cancelDemand(demandId: String) {
        unwrap(smartMatchingApi.cancelDemand(demandId), "取消求票失敗")
    }

    /**
     * waiting_matching and top3_ready share one label; an unknown code is shown as it is, and a
     * blank one as a dash.
     */
    fun statusLabel(status: String): String =
        when (status) {
            "draft" -> "草稿"
            "waiting_seller" -> "待賣家接單"
            "matched" -> "已配對"
            "order_created" -> "已建訂單"
            "waiting_payment" -> "待付尾款"
            "paid_waiting" -> "待配票"
            "seller_proposed" -> "待確認方案"
            "completed" -> "已完成"
            "cancelled" -> "已取消"
            "expired" -> "已超时作废"
            "forfeited" -> "已沒收"
            "refunded" -> "已退款作废"
            "paid" -> "已付款"
            "pending_payment" -> "待付款"
            "waiting_matching" -> "匹配中"
            "top3_ready" -> "匹配中"
            else -> status.ifBlank { "—" }
        }

    fun formatEventLabel(raw: String?): String {
        // Input that cannot be parsed is returned trimmed, and null becomes an empty string, so
        // this never throws for bad text.
        val dt = ShowText.parseDateTime(raw) ?: return raw?.trim().orEmpty()
        val weekday =
            when (dt.dayOfWeek.value) {
                // dayOfWeek values 1 to 6 map to 一 through 六 and any other value to 日; month 5 and
                // day 3 give 5月3日 followed by the weekday in full-width brackets, with no zero
                // padding.
                1 -> "一"
                2 -> "二"
                3 -> "三"
                4 -> "四"
                5 -> "五"
                6 -> "六"
                else -> "日"
            }
        return "${dt.monthValue}月${dt.dayOfMonth}日（$weekday）"
    }

    fun seatGroupLabel(value: String): String =
        when (value) {
            "single" -> "單丁"
            "pair" -> "兩連"
            "four_in_row" -> "四連"
            "two_pairs" -> "2+2"
            else -> value
        }

    /** 先用 zonesWithReference，沒有時再用 priceOptions。 */
    fun priceOptionNames(options: MatchTicketOptionsDto?): List<String> {
        // Zone display names win whenever at least one is non-empty; priceOptions is read only
        // when there are no zones or every zone name is empty.
        val fromZones =
            options?.zonesWithReference.orEmpty()
                .map { it.displayName }
                .filter { it.isNotEmpty() }
        if (fromZones.isNotEmpty()) return fromZones
        // priceOptions entries are untyped: a String is trimmed, a Map yields its name or else its
        // priceTier, and anything else uses toString; empty results are dropped.
        return options?.priceOptions.orEmpty()
            .map { option ->
                when (option) {
                    is String -> option.trim()
                    is Map<*, *> ->
                        (option["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() })
                            ?: option["priceTier"]?.toString()?.trim().orEmpty()
                    else -> option.toString().trim()
                }
            }
            .filter { it.isNotEmpty() }
    }

    fun budgetBounds(options: MatchTicketOptionsDto?, priceTier: String): Pair<Double, Double>? {
        // A blank tier returns null at once, before any lookup.
        val tier = priceTier.trim().ifEmpty { return null }
        val fromZone =
            options?.zonesWithReference.orEmpty().firstOrNull { it.displayName.equals(tier, true) }
        val zoneFloor = fromZone?.floor
        val zoneCeiling = fromZone?.ceiling
        // Zone bounds are used only when both exist and are ordered; floor 800 and ceiling 1200
        // give (800, 1200), while a ceiling below the floor falls through to priceRanges.
        if (zoneFloor != null && zoneCeiling != null && zoneCeiling >= zoneFloor) {
            return zoneFloor to zoneCeiling
        }
        val range =
            options?.priceRanges.orEmpty()
                .firstOrNull { it.priceTier.equals(tier, true) || it.zoneName.equals(tier, true) }
        val min = AnyValues.money(range?.minBudget)
        val max = AnyValues.money(range?.maxBudget)
        // The same ordering check applies here; null means no usable bounds were found.
        if (min != null && max != null && max >= min) return min to max
        return null
    }

    fun initialBudget(bounds: Pair<Double, Double>, market: MatchMarketPriceDto?): Double {
        val avg = market?.avgAmount
        // The market average is kept only inside the inclusive bounds; with bounds (800, 1200), an
        // average of 1000 gives 1000, while 1500 or no average gives 1200.
        if (avg != null && avg >= bounds.first && avg <= bounds.second) return avg
        return bounds.second
    }

    fun isInsufficientBalance(error: Throwable): Boolean {
        val message = ApiErrorParser.fromThrowable(error)
        // Matches both simplified and traditional spellings of the insufficient-balance text in
        // the parsed error message.
        return message.contains("可用余额不足") ||
            message.contains("可用餘額不足") ||
            message.contains("余额不足") ||
            message.contains("餘額不足")
    }

    /**
     * List items carry no match hint, so matchHint is left empty.
     */
    private fun toDemand(item: SmDemandDto) =
        RequestDemand(
            id = AnyValues.idText(item.id),
            demandNo = item.demandNo.orEmpty(),
            status = item.status.orEmpty(),
            ticketTitle = item.ticketTitle.orEmpty(),
            eventTime = item.eventTime.orEmpty(),
            eventTimeLabel = formatEventLabel(item.eventTime),
            zone = item.zone.orEmpty(),
            quantity = AnyValues.intValue(item.quantity),
            depositTotal = AnyValues.moneyOrZero(item.depositTotal),
            budgetMax = AnyValues.moneyOrZero(item.budgetMax),
            remark = item.remark.orEmpty(),
            orderId = AnyValues.idText(item.orderId),
            balanceDue = AnyValues.moneyOrZero(item.balanceDue),
            balanceDueDeadline = item.balanceDueDeadline.orEmpty(),
            matchHint = "",
            preferences = item.preferencesJson.orEmpty(),
        )

    private fun toDemand(detail: SmDemandDetailDto): RequestDemand {
        val demand = detail.demand
        return RequestDemand(
            id = AnyValues.idText(demand?.id).ifBlank { AnyValues.idText(detail.id) },
            demandNo = demand?.demandNo ?: detail.demandNo.orEmpty(),
            status = demand?.status ?: detail.status.orEmpty(),
            ticketTitle = demand?.ticketTitle ?: detail.ticketTitle ?: detail.ticket?.displayTitle.orEmpty(),
            eventTime = demand?.eventTime ?: detail.eventTime.orEmpty(),
            eventTimeLabel = formatEventLabel(demand?.eventTime ?: detail.eventTime.orEmpty()),
            zone = demand?.zone ?: detail.zone.orEmpty(),
            quantity = AnyValues.intValue(demand?.quantity ?: detail.quantity),
            depositTotal = AnyValues.moneyOrZero(demand?.depositTotal ?: detail.depositTotal),
            budgetMax = AnyValues.moneyOrZero(demand?.budgetMax ?: detail.budgetMax),
            remark = demand?.remark ?: detail.remark.orEmpty(),
            orderId = AnyValues.idText(demand?.orderId ?: detail.orderId),
            balanceDue = AnyValues.moneyOrZero(demand?.balanceDue ?: detail.balanceDue),
            balanceDueDeadline = demand?.balanceDueDeadline ?: detail.balanceDueDeadline.orEmpty(),
            matchHint = detail.matchHint?.message.orEmpty(),
            preferences = demand?.preferencesJson ?: detail.preferencesJson.orEmpty(),
        )
    }

    private fun <T> unwrap(response: ApiEnvelope<T>, fallback: String): T {
        // Status 0 is accepted along with any 2xx code; 404 with a blank message throws the
        // fallback text, while 404 with a message throws that message.
        if (response.statusCode !in 200..299 && response.statusCode != 0) {
            throw AuthException(response.message?.ifBlank { null } ?: fallback)
        }
        // Even a success status throws the fallback when data is null, so callers never receive
        // null.
        return response.data ?: throw AuthException(fallback)
    }
}
