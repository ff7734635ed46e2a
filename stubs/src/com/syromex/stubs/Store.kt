// Stand-in for the app's remote servers (stubs/), for the tests and the start command: the in-memory
// state (seed from stubs/seed.json plus everything the requests create) and the rules that change it.
package com.syromex.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToLong

/** An answer the request gets as HTTP [status] with {"statusCode": status, "message": message}. */
class Fail(val status: Int, message: String) : RuntimeException(message)

// ── Seed file shapes (every parameter has a default, so Gson fills what the file gives) ──────────
class SeedVersion(val versionCode: Int = 11, val versionName: String = "", val notes: String = "", val force: Boolean = false)
class SeedAccount(val id: Long = 0, val email: String = "", val password: String = "", val nickname: String? = null,
                  val phone: String? = null, val countryCode: String? = null)
class Promo(val id: Long = 0, val code: String = "", val type: String = "percent", val value: Double = 0.0)
class Named(val name: String = "", val url: String = "", val q: String = "", val a: String = "", val title: String = "",
            val content: String = "", val min: Double = 0.0, val max: Double = 0.0)
class Show(val id: Long = 0, val artist: String = "", val title: String = "", val pageUrl: String = "", val cover: String = "",
           val region: String = "other", val category: String = "other", val venue: String = "", val location: String = "",
           val address: String = "", val lat: Double? = null, val lng: Double? = null, val days: List<Int> = emptyList(),
           val time: String = "20:00", val hot: Boolean = false, val popular: Boolean = false, val prebooking: Boolean = false,
           val ticketId: Long? = null, val buyerPath: String? = null, val pageExtras: Boolean = false, val prices: String = "",
           val intro: String = "", val notice: String = "", val profile: String = "", val whatsapp: String? = null,
           val faq: List<Named> = emptyList(), val songs: List<String> = emptyList(), val links: List<Named> = emptyList(),
           val transport: List<Named> = emptyList())
class Ticket(val id: Long = 0, val artist: String = "", val title: String = "", val venue: String = "", val city: String = "",
             val days: List<Int> = emptyList(), val time: String = "20:00", val cover: String = "", val eventUrl: String = "",
             val priceOptions: List<String> = emptyList(), val svg: String? = null, val content: String = "",
             val notice: String = "", val presale: Boolean = false, val buyerPath: String? = null, val zones: List<Named> = emptyList())
class Inv(val id: Long = 0, val ticketId: Long = 0, val day: Int = 0, val name: String = "", val seatArea: String = "",
          val zone: String? = null, val area: String? = null, val row: String? = null, val seat: String? = null, var qty: Int = 0,
          val price: Double = 0.0, val type: String = "", val issuance: String? = null, val connected: String? = null,
          val view: String? = null, val restriction: String? = null, val store: String? = null, val rating: Double? = null,
          val delivery: String = "")
class Block(val type: String = "text", val text: String? = null, val url: String? = null, val caption: String? = null)
class News(val id: Long = 0, val slug: String = "", val pageUrl: String = "", val daysAgo: Int = 0, val title: String = "",
           val summary: String = "", val cover: String = "", val blocks: List<Block> = emptyList())
class Seed(val bannerPath: String = "", val withdrawalFeeHkd: Double = 0.0, val serviceFeePerTicket: Double = 0.0,
           val shippingFee: Double = 0.0, val vipDiscountPercent: Double = 0.0, val tokenTtlSeconds: Long = 604800,
           val latestVersion: SeedVersion = SeedVersion(), val accounts: List<SeedAccount> = emptyList(),
           val promotions: List<Promo> = emptyList(), val shows: List<Show> = emptyList(), val tickets: List<Ticket> = emptyList(),
           val inventory: List<Inv> = emptyList(), val news: List<News> = emptyList())

// ── Live state ─────────────────────────────────────────────────────────────────────────────────
class Account(val id: Long, var email: String, var password: String, var nickname: String?, var phone: String? = null,
              var countryCode: String? = null, var fullPhone: String? = null) {
    var closed = false
    var vipUntil: String? = null
    var sellerRegistered = false
    var available = 0.0
    var frozen = 0.0
    var totalRecharged = 0.0
}
class EmailCode(val email: String, val purpose: String, val code: String, val expiresAt: Instant) {
    var used = false
}
class Ledger(val id: Long, val userId: Long, val bizType: String, val direction: String, val amount: Double,
             val availableAfter: Double, val frozenAfter: Double, val remark: String, val createdAt: String)
class Address(val id: Long, val userId: Long, var fields: MutableMap<String, Any?>, var isDefault: Boolean)
class BankCard(val id: Long, val userId: Long, var fields: Map<String, Any?>, var isDefault: Boolean)
class Withdrawal(val id: Long, val userId: Long, val amount: Double, val fee: Double, val actual: Double, val card: BankCard, val createdAt: String) {
    var status = "pending"
}
class Trace(val time: String, val description: String, val location: String, val stage: String)
class Order(val id: Long, val userId: Long, val orderNo: String, val kind: String, val createdAt: String, val total: Double) {
    var ticket: Ticket? = null
    var inv: Inv? = null
    var quantity = 1
    var eventTime: String? = null
    var deliveryMethod: String? = null
    var addressId: Long? = null
    var promotionCode: String? = null
    var status = "pending"
    var payMethod: String? = null
    var paidAt: String? = null
    var refunded = 0.0
    var expressCompany: String? = null
    var trackingNumber: String? = null
    val traces = mutableListOf<Trace>()
    var resaleStatus: String? = null
    var resaleId: Long? = null
    var pickupCode: String? = null
    var remark: String? = null
}
/** One pay start (the stand-in is no payment service: it only records the attempt). */
class PayAttempt(val id: Long, val orderId: Long, val channel: String, val method: String, val returnUrl: String?, val at: String)
class Conversation(val id: Long, val buyerId: Long, val name: String, val pinned: Boolean, val createdAt: String)
class Message(val id: Long, val sessionId: Long, val senderId: Long, val type: String, val content: String, val createdAt: String) {
    var readByBuyer = false
}
class Demand(val id: Long, val userId: Long, val demandNo: String, val ticket: Ticket, val eventTime: String, val zone: String?,
             val quantity: Int, val deposit: Double, val budgetMax: Double, val remark: String?, val preferences: JsonObject?,
             val createdAt: String) {
    var status = "waiting_matching"
    var balanceDue = 0.0
    var deadline: String? = null
    var orderId: Long? = null
}

class Store(val seed: Seed, val today: LocalDate = LocalDate.now()) {
    val accounts = mutableListOf<Account>()
    val codes = mutableListOf<EmailCode>()
    val ledger = mutableListOf<Ledger>()
    val addresses = mutableListOf<Address>()
    val cards = mutableListOf<BankCard>()
    val withdrawals = mutableListOf<Withdrawal>()
    val orders = mutableListOf<Order>()
    val payAttempts = mutableListOf<PayAttempt>()
    val conversations = mutableListOf<Conversation>()
    val messages = mutableListOf<Message>()
    val demands = mutableListOf<Demand>()
    var withdrawalFeeHkd = seed.withdrawalFeeHkd
    var tokenTtlSeconds = seed.tokenTtlSeconds
    var latestVersion = seed.latestVersion
    private var nextId = 1L
    private val secret = "stand-in-${System.nanoTime()}".toByteArray()

    init {
        seed.accounts.forEach { accounts += Account(it.id, it.email.lowercase(), it.password, it.nickname, it.phone, it.countryCode) }
        nextId = 10_000
    }

    fun id(): Long = nextId++

    // ── Dates ──
    fun times(days: List<Int>, time: String): List<LocalDateTime> = days.map { today.plusDays(it.toLong()).atTime(LocalTime.parse(time)) }
    fun showTimes(s: Show) = times(s.days, s.time)
    fun ticketTimes(t: Ticket) = times(t.days, t.time)
    fun futureTimes(t: Ticket) = ticketTimes(t).filter { it.isAfter(LocalDateTime.now()) }
    fun invTime(i: Inv): LocalDateTime? = ticket(i.ticketId)?.let { ticketTimes(it).getOrNull(i.day) }

    // ── Lookups ──
    fun ticket(id: Long?) = seed.tickets.firstOrNull { it.id == id }
    fun ticket(idText: String?) = ticket(idText?.trim()?.toDoubleOrNull()?.toLong())
    fun inv(idText: String?) = seed.inventory.firstOrNull { it.id == idText?.trim()?.toDoubleOrNull()?.toLong() }
    fun account(email: String?) = accounts.firstOrNull { it.email == email?.trim()?.lowercase() }
    fun account(id: Long) = accounts.firstOrNull { it.id == id }
    fun order(idText: String?) = orders.firstOrNull { it.id.toString() == idText?.trim() || it.orderNo == idText?.trim() }
    fun promo(code: String?) = seed.promotions.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) }
    fun isVip(a: Account) = a.vipUntil != null

    // ── Tokens: HS256-shaped JWT with sub/id/exp ──
    fun token(a: Account, ttlSeconds: Long = tokenTtlSeconds): String {
        val now = Instant.now().epochSecond
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64(gson.toJson(linkedMapOf("sub" to a.id.toString(), "id" to a.id, "email" to a.email, "role" to "user",
            "iat" to now, "exp" to now + ttlSeconds)).toByteArray())
        return "$head.$body.${b64(hmac("$head.$body"))}"
    }

    /** The account the Bearer token names; 401 for a missing, forged, expired or closed one. */
    fun authUser(authorization: String?): Account {
        val token = authorization?.removePrefix("Bearer")?.trim().orEmpty()
        val parts = token.split('.')
        if (token.isEmpty()) throw Fail(401, "未找到Token，請先登入")
        if (parts.size != 3 || b64(hmac("${parts[0]}.${parts[1]}")) != parts[2]) throw Fail(401, "Token無效")
        val payload = runCatching { gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java) }.getOrNull()
            ?: throw Fail(401, "Token無效")
        if (payload["exp"].asLong <= Instant.now().epochSecond) throw Fail(401, "登入已過期，請重新登入")
        val a = account(payload["id"].asLong)
        if (a == null || a.closed) throw Fail(401, "Token無效")
        return a
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // ── Emailed codes ──
    fun sendCode(email: String, purpose: String): EmailCode {
        val code = EmailCode(email, purpose, (100000 + random.nextInt(900000)).toString(), Instant.now().plusSeconds(600))
        codes += code
        println("[stand-in] email to $email ($purpose): verification code ${code.code}")
        return code
    }

    fun useCode(email: String, purpose: String, code: String) {
        val c = codes.lastOrNull { it.email == email && it.purpose == purpose }
        if (c == null || c.used || c.code != code.trim()) throw Fail(400, "驗證碼錯誤")
        if (c.expiresAt.isBefore(Instant.now())) throw Fail(400, "驗證碼已過期")
        c.used = true
    }

    // ── Wallet ──
    fun book(a: Account, bizType: String, direction: String, amount: Double, remark: String) {
        ledger += Ledger(id(), a.id, bizType, direction, money(amount), money(a.available), money(a.frozen), remark, now())
    }

    fun credit(a: Account, amount: Double, remark: String = "錢包充值") {
        a.available = money(a.available + amount)
        a.totalRecharged = money(a.totalRecharged + amount)
        book(a, "recharge", "in", amount, remark)
    }

    // ── Pricing (also used by order creation) ──
    fun pricing(t: Ticket, i: Inv, quantity: Int, deliveryMethod: String?, vip: Boolean, code: String?): Map<String, Any?> {
        if (quantity < 1) throw Fail(400, "購買數量至少為 1")
        if (quantity > i.qty) throw Fail(400, "庫存不足，剩餘 ${i.qty} 張")
        val promo = code?.takeIf { it.isNotBlank() }?.let { promo(it) ?: throw Fail(400, "優惠碼無效或已過期") }
        val subtotal = money(i.price * quantity)
        val discount = when (promo?.type) {
            null -> 0.0
            "fixed" -> minOf(promo.value, subtotal)
            else -> money(subtotal * promo.value / 100)
        }
        val discounted = money(subtotal - discount)
        val method = deliveryMethod ?: i.delivery
        val shipping = isPlatform(method) && !isElectronic(i.type) && t.id != 99L
        val serviceFee = money(seed.serviceFeePerTicket * quantity)
        val shippingFee = if (shipping) seed.shippingFee else 0.0
        val beforeVip = money(discounted + serviceFee + shippingFee)
        val vipPercent = if (vip) seed.vipDiscountPercent else 0.0
        val vipAmount = money(discounted * vipPercent / 100)
        return linkedMapOf("currency" to "HKD", "unitPrice" to i.price, "quantity" to quantity, "ticketSubtotal" to subtotal,
            "promotionCodeId" to promo?.id, "promotionCode" to promo?.code, "promotionDiscountType" to promo?.type,
            "promotionDiscountValue" to promo?.value, "promotionDiscountAmount" to discount, "discountedTicketSubtotal" to discounted,
            "serviceFee" to serviceFee, "shippingFee" to shippingFee, "shippingApplicable" to shipping,
            "subtotalBeforeVip" to beforeVip, "vipDiscountPercent" to vipPercent, "vipDiscountAmount" to vipAmount,
            "total" to money(beforeVip - vipAmount))
    }

    // ── Order state changes (called by the test code through StandIn, never by an endpoint) ──
    fun cancel(o: Order, remark: String?) {
        o.status = "cancelled"
        o.remark = remark
        o.inv?.let { it.qty += o.quantity }
    }

    companion object {
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        val random = java.util.Random()
        private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val eventFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val siteFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun load(file: File): Store = Store(gson.fromJson(file.readText(), Seed::class.java))
        fun now(at: Instant = Instant.now()): String = stamp.format(at)
        fun money(v: Double): Double = (v * 100).roundToLong() / 100.0
        fun isPlatform(method: String?) = listOf("TBN", "收票盒", "平台").any { method.orEmpty().contains(it) }
        fun isElectronic(type: String?) = type.orEmpty().let { ("電子" in it || "电子" in it) && "紙" !in it }
        fun isFaceToFace(method: String?) = method.orEmpty().contains("面交")

        /** Lenient reading of an event time: "yyyy-MM-dd HH:mm[:ss]", ISO 'T', or a date alone (midnight). */
        fun parseTime(raw: String?): LocalDateTime? {
            val v = raw?.trim()?.replace('T', ' ')?.replace(Regex("""(\.\d+)?(Z|[+-]\d{2}:?\d{2})?$"""), "").orEmpty()
            return runCatching { LocalDateTime.parse(v.take(16), eventFormat) }.getOrNull()
                ?: runCatching { LocalDate.parse(v.take(10)).atStartOfDay() }.getOrNull()
        }

        /** True when [wanted] names [time]: the same minute, or the same day when [wanted] is a date alone. */
        fun sameEvent(time: LocalDateTime?, wanted: String?): Boolean {
            val w = parseTime(wanted) ?: return false
            return time == w || (w.toLocalTime() == LocalTime.MIDNIGHT && time?.toLocalDate() == w.toLocalDate())
        }
    }
}
