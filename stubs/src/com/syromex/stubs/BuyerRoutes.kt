// Stand-in for the app's remote servers (stubs/), for the tests and the start command: the buyer API
// (https://shop.example/prod-api/...): accounts and emailed codes, profile, orders, pay starts and
// checks, addresses, membership, wallet, bank cards, withdrawals, face-to-face orders, chat and
// smart-matching demands. Shapes follow the app's Retrofit interfaces in data/remote.
package com.syromex.stubs

import com.syromex.stubs.Store.Companion.money
import com.syromex.stubs.Store.Companion.now
import java.net.URLEncoder

object BuyerRoutes {
    private fun r(method: String, pattern: String, handle: Call.() -> Any?) = Route(method, "api", pattern, handle)
    private val emailRule = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    private val passwordRule = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,16}$")

    // ── JSON shapes ──
    fun user(a: Account) = linkedMapOf("id" to a.id, "email" to a.email, "phone" to a.phone, "nickname" to a.nickname,
        "role" to "user", "fullPhone" to a.fullPhone, "countryCode" to a.countryCode)

    fun order(s: Store, o: Order): Map<String, Any?> = linkedMapOf("id" to o.id, "orderNo" to o.orderNo,
        "title" to (o.ticket?.title ?: "錢包充值"), "seatName" to o.inv?.name, "seatPrice" to o.inv?.price, "quantity" to o.quantity,
        "totalPrice" to o.total, "refundedAmount" to o.refunded, "netPaidAmount" to if (o.paidAt != null) money(o.total - o.refunded) else 0.0,
        "status" to o.status, "payMethod" to o.payMethod, "createdAt" to o.createdAt, "paidAt" to o.paidAt,
        "deliveryMethod" to o.deliveryMethod, "ticketType" to o.inv?.type, "hasPendingProof" to false,
        "ticket" to o.ticket?.let { linkedMapOf("id" to it.id, "title" to it.title, "artist" to it.artist, "coverImage" to it.cover) },
        "seatCategory" to o.inv?.let { linkedMapOf("name" to it.name, "ticketType" to it.type) },
        "shipment" to o.trackingNumber?.let { linkedMapOf("trackingNumber" to it, "expressCompany" to o.expressCompany) },
        "canResell" to (o.resaleStatus == null && o.status in resellable), "resaleStatus" to o.resaleStatus)

    private val resellable = setOf("paid", "platform_received", "ticket_issued", "shipped", "buyer_received", "completed")
    private val confirmable = setOf("shipped", "platform_received", "ticket_issued")

    private fun address(a: Address) = LinkedHashMap(a.fields).apply { put("id", a.id); put("isDefault", if (a.isDefault) 1 else 0) }
    private fun card(c: BankCard) = LinkedHashMap(c.fields).apply { put("id", c.id); put("isDefault", c.isDefault) }

    private fun wallet(a: Account) = linkedMapOf("availableBalance" to a.available, "frozenBalance" to a.frozen,
        "totalRecharged" to a.totalRecharged, "currency" to "HKD")

    fun matchTicket(s: Store, t: Ticket) = linkedMapOf("id" to t.id, "title" to t.title, "artist" to t.artist, "coverImage" to t.cover,
        "venue" to t.venue, "city" to t.city, "country" to "", "eventTime" to s.futureTimes(t).joinToString(",") { it.format(Store.eventFormat) })

    private fun demand(d: Demand) = linkedMapOf("id" to d.id, "demandNo" to d.demandNo, "status" to d.status, "ticketId" to d.ticket.id,
        "ticketTitle" to d.ticket.title, "eventTime" to d.eventTime, "zone" to d.zone, "quantity" to d.quantity,
        "depositTotal" to d.deposit, "budgetMax" to d.budgetMax, "remark" to d.remark, "orderId" to d.orderId,
        "balanceDue" to d.balanceDue, "balanceDueDeadline" to d.deadline, "createdAt" to d.createdAt, "preferencesJson" to d.preferences)

    private fun hint(d: Demand) = when (d.status) {
        "waiting_matching" -> "matching" to "正在為你匹配賣家，請耐心等候"
        "waiting_payment" -> "matched" to "已匹配到賣家，請於期限前支付尾款"
        "paid_waiting" -> "paid" to "尾款已支付，等待配票"
        else -> d.status to "需求已結束"
    }.let { linkedMapOf("code" to it.first, "message" to it.second) }

    private fun conversation(s: Store, c: Conversation): Map<String, Any?> {
        val msgs = s.messages.filter { it.sessionId == c.id }
        val last = msgs.lastOrNull()
        return linkedMapOf("id" to c.id, "customerName" to c.name,
            "lastMessage" to last?.let { if (it.type == "text") it.content else "[${it.type}]" },
            "updatedAt" to (last?.createdAt ?: c.createdAt), "unreadCount" to msgs.count { it.senderId != c.buyerId && !it.readByBuyer },
            "pinned" to c.pinned, "buyerId" to c.buyerId)
    }

    private fun message(m: Message, viewer: Long) = linkedMapOf("id" to m.id, "sessionId" to m.sessionId, "senderId" to m.senderId,
        "messageType" to m.type, "content" to m.content, "createdAt" to m.createdAt,
        "direction" to if (m.senderId == viewer) "outgoing" else "incoming")

    fun supportConversation(s: Store, a: Account): Conversation =
        s.conversations.firstOrNull { it.buyerId == a.id && it.pinned }
            ?: Conversation(s.id(), a.id, "官方客服", true, now()).also { s.conversations += it }

    // ── Helpers ──
    private fun Call.myOrder(): Order =
        store.order(p("orderId"))?.takeIf { it.userId == user.id } ?: throw Fail(404, "訂單不存在")
    private fun Call.myConversation(): Conversation =
        store.conversations.firstOrNull { it.id.toString() == p("sessionId") && it.buyerId == user.id } ?: throw Fail(404, "對話不存在")
    private fun Call.myDemand(): Demand =
        store.demands.firstOrNull { it.id.toString() == p("id") && it.userId == user.id } ?: throw Fail(404, "求票需求不存在")

    private fun Call.startPay(channel: String, method: String): Any {
        val o = myOrder()
        if (o.status != "pending") throw Fail(400, "訂單狀態不可支付")
        val attempt = PayAttempt(store.id(), o.id, channel, method, req.str("returnUrl"), now())
        store.payAttempts += attempt
        o.payMethod = when {
            method == "WECHAT_SUNRATE" -> "wechat"; method == "PAYPAL" -> "paypal"; method == "ALIPAY_HK" -> "alipayhk"
            method.startsWith("CARD") -> "card"; else -> "alipay"
        }
        val url = "https://buy.shop.example/pay/$channel/${attempt.id}?orderId=${o.id}&returnUrl=" +
            URLEncoder.encode(attempt.returnUrl.orEmpty(), "UTF-8")
        return ok(linkedMapOf("payUrl" to url))
    }

    /** Pay check: answers from the order state, which only test code can make paid. */
    private fun Call.payCheck(): Any {
        val o = store.order(req.need("orderId", "缺少訂單參數"))?.takeIf { it.userId == user.id } ?: throw Fail(404, "訂單不存在")
        val paid = o.paidAt != null
        val message = when {
            paid -> "支付成功"
            o.status == "cancelled" -> "訂單已取消"
            else -> "尚未收到付款，請稍後再確認"
        }
        return ok(linkedMapOf("settled" to paid, "success" to paid, "message" to message))
    }

    private fun Call.saveAddress(a: Address?): Any {
        val f = a?.fields ?: mutableMapOf()
        listOf("receiverName", "receiverPhone", "detailAddress", "country", "countryCode", "province", "city", "district", "postalCode")
            .forEach { k -> if (req.body.has(k) && !req.body[k].isJsonNull) f[k] = req.str(k) }
        if (f["receiverName"].isNullOrBlankAny() || f["receiverPhone"].isNullOrBlankAny() || f["detailAddress"].isNullOrBlankAny()) {
            throw Fail(400, "請填寫收貨人、電話與詳細地址")
        }
        val mine = store.addresses.filter { it.userId == user.id }
        val saved = a ?: Address(store.id(), user.id, f, false).also { store.addresses += it }
        if (req.num("isDefault") == 1.0 || mine.isEmpty()) { mine.forEach { it.isDefault = false }; saved.isDefault = true }
        return ok(address(saved))
    }

    private fun Any?.isNullOrBlankAny() = this == null || this.toString().isBlank()

    private fun Call.saveCard(c: BankCard?): Any {
        val bank = req.need("bankName", "請填寫銀行名稱、賬戶號碼與賬戶名稱")
        val number = req.need("accountNumber", "請填寫銀行名稱、賬戶號碼與賬戶名稱")
        val name = req.need("accountName", "請填寫銀行名稱、賬戶號碼與賬戶名稱")
        val fields = linkedMapOf<String, Any?>("bankName" to bank, "bankCode" to req.str("bankCode"), "swiftCode" to req.str("swiftCode"),
            "accountNumber" to number, "accountName" to name, "currency" to (req.str("currency") ?: "HKD"))
        val mine = store.cards.filter { it.userId == user.id }
        val saved = c?.apply { this.fields = fields } ?: BankCard(store.id(), user.id, fields, false).also { store.cards += it }
        if (req.bool("isDefault") == true || mine.isEmpty()) { mine.forEach { it.isDefault = false }; saved.isDefault = true }
        return ok(card(saved))
    }

    private fun Call.createOrder(): Any {
        val a = user
        val t = store.ticket(req.str("ticketId")) ?: throw Fail(404, "找不到票務資訊")
        val i = store.inv(req.str("seatCategoryId"))?.takeIf { it.ticketId == t.id } ?: throw Fail(404, "找不到對應庫存")
        val qty = req.num("quantity")?.toInt() ?: 1
        val method = req.str("deliveryMethod")?.trim().orEmpty()
        if (method.isEmpty() && t.id != 99L) throw Fail(400, "該庫存未設定有效交票方式，暫無法下單")
        val price = store.pricing(t, i, qty, method, store.isVip(a) && t.id != 99L, req.str("promotionCode"))
        val needsAddress = Store.isPlatform(method) && !Store.isElectronic(i.type) && t.id != 99L
        val addressId = req.str("addressId")?.toDoubleOrNull()?.toLong()
        if (needsAddress && store.addresses.none { it.id == addressId && it.userId == a.id }) throw Fail(400, "請選擇收件資料")
        val o = Order(store.id(), a.id, "SO" + System.currentTimeMillis().toString().takeLast(8) + store.orders.size, "ticket", now(),
            price["total"] as Double)
        o.ticket = t; o.inv = i; o.quantity = qty; o.deliveryMethod = method.ifEmpty { null }
        o.eventTime = req.str("eventTime") ?: store.invTime(i)?.format(Store.eventFormat)
        o.addressId = if (needsAddress) addressId else null
        o.promotionCode = price["promotionCode"] as String?
        if (Store.isFaceToFace(method)) o.pickupCode = (100000 + Store.random.nextInt(900000)).toString()
        i.qty -= qty
        store.orders += o
        return linkedMapOf("id" to o.id, "orderNo" to o.orderNo)
    }

    private fun Call.createDemand(): Any {
        val a = user
        val t = store.ticket(req.str("ticketId"))?.takeIf { it.zones.isNotEmpty() } ?: throw Fail(404, "請先選擇演出")
        val time = store.futureTimes(t).firstOrNull { Store.sameEvent(it, req.str("eventTime")) } ?: throw Fail(400, "請選擇場次 / 日期")
        val qty = req.num("quantity")?.toInt() ?: 0
        if (qty < 1) throw Fail(400, "請輸入有效的購買數量（至少 1 張）")
        val budget = req.num("budgetMax") ?: 0.0
        if (budget <= 0) throw Fail(400, "請輸入每張預算")
        val deposit = 300.0 * qty
        if (a.available < deposit) {
            throw Fail(400, "可用餘額不足，需凍結保證金 HK$ %.2f，當前可用 HK$ %.2f".format(deposit, a.available))
        }
        a.available = money(a.available - deposit)
        a.frozen = money(a.frozen + deposit)
        val d = Demand(store.id(), a.id, "SM" + (store.demands.size + 1).toString().padStart(6, '0'), t, time.format(Store.eventFormat),
            req.str("zone"), qty, deposit, budget, req.str("remark"), req.body["preferences"]?.takeIf { it.isJsonObject }?.asJsonObject, now())
        store.demands += d
        store.book(a, "freeze_deposit", "out", deposit, "求票保證金 ${d.demandNo}")
        val min = store.seed.inventory.filter { it.ticketId == t.id && it.qty > 0 }.minOfOrNull { it.price }
        return ok(linkedMapOf("id" to d.id, "demandId" to d.id, "status" to d.status, "demand" to demand(d),
            "ticket" to matchTicket(store, t), "matchHint" to hint(d),
            "budgetWarning" to if (min != null && budget < min) "預算低於當前上架庫存最低價約 HKD ${min.toInt()}" else null))
    }

    val all: List<Route> = listOf(
        // ── Accounts ──
        r("POST", "users/send-email-code") {
            val email = req.need("email", "請輸入電郵").lowercase()
            if (!emailRule.matches(email)) throw Fail(400, "電郵格式不正確")
            val purpose = req.str("purpose") ?: "register"
            val known = store.account(email)
            if (purpose == "register" && known != null) throw Fail(400, "該郵箱已註冊")
            if (purpose != "register" && (known == null || known.closed)) throw Fail(400, "該郵箱未註冊")
            store.sendCode(email, purpose)
            ok(null, "驗證碼已發送")
        },
        r("POST", "users/register") {
            val email = req.need("email", "請輸入電郵").lowercase()
            if (store.account(email) != null) throw Fail(400, "該郵箱已註冊")
            val password = req.need("password", "請輸入密碼")
            if (!passwordRule.matches(password)) throw Fail(400, "密碼須為 8-16 位，且同時包含字母和數字")
            store.useCode(email, "register", req.need("verificationCode", "請輸入郵箱驗證碼"))
            val a = Account(store.id(), email, password, req.str("nickname")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'))
            store.accounts += a
            ok(linkedMapOf("id" to a.id, "email" to a.email, "nickname" to a.nickname), "註冊成功")
        },
        r("POST", "users/login") {
            val a = store.account(req.str("email"))
            if (a == null || a.password != req.str("password")) throw Fail(400, "郵箱或密碼錯誤")
            if (a.closed) throw Fail(400, "賬戶已註銷")
            ok(linkedMapOf("token" to store.token(a), "expiresIn" to store.tokenTtlSeconds, "user" to user(a)), "登入成功")
        },
        r("POST", "users/reset-password") {
            val email = req.need("email", "請輸入郵箱").lowercase()
            val a = store.account(email)?.takeIf { !it.closed } ?: throw Fail(400, "該郵箱未註冊")
            val password = req.need("newPassword", "請輸入新密碼")
            if (password.length < 6) throw Fail(400, "新密碼至少 6 位")
            store.useCode(email, "reset_password", req.need("verificationCode", "請輸入驗證碼"))
            a.password = password
            ok(null, "密碼已更新")
        },
        r("GET", "users/search") {
            val a = req.q("id")?.toLongOrNull()?.let { store.account(it) } ?: req.q("email")?.let { store.account(it) }
            ok(user(a?.takeIf { !it.closed } ?: throw Fail(404, "用戶不存在")))
        },
        r("POST", "users/me/close-account") {
            val a = user
            if (a.password != req.str("password")) throw Fail(400, "密碼錯誤")
            if (store.orders.any { it.userId == a.id && it.kind == "ticket" && it.status in setOf("pending") + resellable - "completed" }) {
                throw Fail(400, "尚有進行中的訂單，暫無法註銷")
            }
            if (a.available > 0 || a.frozen > 0) throw Fail(400, "錢包仍有餘額，請先提現後再註銷")
            a.closed = true
            ok(null, "賬戶已註銷")
        },
        r("PUT", "users/{id}") {
            val a = user
            if (p("id") != a.id.toString()) throw Fail(403, "無權修改其他用戶")
            req.str("nickname")?.trim()?.let { if (it.isEmpty()) throw Fail(400, "請輸入暱稱") else a.nickname = it }
            if (req.body.has("phone")) a.phone = req.str("phone")
            if (req.body.has("country_code")) a.countryCode = req.str("country_code")
            if (req.body.has("full_phone")) a.fullPhone = req.str("full_phone")
            ok(user(a))
        },

        // ── Orders ──
        r("POST", "orders") { createOrder() },
        r("GET", "orders") {
            val mine = store.orders.filter { it.userId == user.id && it.kind == "ticket" }.sortedByDescending { it.id }
            ok(mine.map { order(store, it) })
        },
        r("GET", "orders/face-to-face/buyer-orders") {
            val status = req.q("status") ?: "all"
            val rows = store.orders.filter { it.userId == user.id && Store.isFaceToFace(it.deliveryMethod) && it.status !in setOf("pending", "cancelled") }
                .filter { status == "all" || (status == "pending") == (it.status !in setOf("buyer_received", "completed")) }
                .sortedByDescending { it.id }
            val page = (req.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val size = (req.q("pageSize")?.toIntOrNull() ?: 50).coerceAtLeast(1)
            val shown = rows.drop((page - 1) * size).take(size)
            ok(linkedMapOf("orders" to shown.map { o ->
                val time = Store.parseTime(o.eventTime)
                linkedMapOf("id" to o.id, "orderNo" to o.orderNo, "status" to o.status, "quantity" to o.quantity, "totalAmount" to o.total,
                    "seatCategory" to o.inv?.name, "seatInfo" to listOfNotNull(o.inv?.row, o.inv?.seat).joinToString(" "),
                    "ticketTitle" to o.ticket?.title, "eventTime" to o.eventTime, "createdAt" to o.createdAt, "pickupCode" to o.pickupCode,
                    "sellerName" to (o.inv?.store ?: "認證賣家"),
                    "faceToFaceSettings" to linkedMapOf("address" to "${o.ticket?.venue} 正門", "startTime" to time?.minusHours(2)?.format(Store.eventFormat),
                        "endTime" to time?.minusMinutes(30)?.format(Store.eventFormat), "description" to "請出示取票碼與賣家核對",
                        "phone" to "61234567", "phoneCode" to "+852"))
            }, "total" to rows.size, "totalTickets" to rows.sumOf { it.quantity }))
        },
        r("GET", "orders/{orderId}") { ok(order(store, myOrder())) },
        r("GET", "orders/{orderId}/logistics") {
            val o = myOrder()
            ok(if (o.trackingNumber == null) linkedMapOf("available" to false, "message" to "尚未填寫物流信息")
            else linkedMapOf("available" to true, "expressCompany" to o.expressCompany, "trackingNumber" to o.trackingNumber,
                "statusText" to if (o.status == "shipped") "運輸中" else "已簽收",
                "traces" to o.traces.map { linkedMapOf("time" to it.time, "description" to it.description, "location" to it.location, "stage" to it.stage) }))
        },
        r("POST", "orders/{orderId}/request-cancel") {
            val o = myOrder()
            if (o.status != "pending") throw Fail(400, "訂單當前狀態不可取消")
            store.cancel(o, req.str("remark"))
            ok(null, "訂單已取消")
        },
        r("PUT", "orders/buyer-confirm-complete/{orderId}") {
            val o = myOrder()
            val direct = o.status == "paid" && (Store.isElectronic(o.inv?.type) || Store.isFaceToFace(o.deliveryMethod))
            if (o.status !in confirmable && !direct) throw Fail(400, "訂單當前狀態不可確認收票")
            o.status = "buyer_received"
            ok(null, "已確認收票")
        },
        r("POST", "orders/{orderId}/resale") {
            val o = myOrder()
            val ask = req.num("askPrice") ?: 0.0
            if (ask <= 0) throw Fail(400, "請輸入大於 0 的每張售價")
            if (o.resaleStatus != null) throw Fail(400, "該訂單已在轉售中")
            if (o.status !in resellable) throw Fail(400, "訂單當前狀態不可轉售")
            val next = if (user.sellerRegistered) "listed" else "register"
            o.resaleStatus = if (next == "listed") "listed" else "pending_review"
            o.resaleId = store.id()
            linkedMapOf("next" to next, "resaleId" to o.resaleId)
        },

        // ── Payments (billing is not rebuilt: starts are recorded, checks read the order, capture refuses) ──
        r("POST", "pay/sunrate/order/check") { payCheck() },
        r("POST", "pay/antom/order/check") { payCheck() },
        r("POST", "pay/sunrate/{orderId}") { startPay("sunrate", "WECHAT_SUNRATE") },
        r("POST", "pay/paypal/{orderId}") { startPay("paypal", "PAYPAL") },
        r("POST", "pay/antom/{orderId}") { startPay("antom", req.str("paymentMethodType") ?: "ALIPAY_CN") },
        r("POST", "pay/paypal/capture/{orderId}") {
            myOrder()
            throw Fail(400, "PayPal 付款尚未完成，無法確認")
        },

        // ── Addresses and membership ──
        r("GET", "buyer/addresses") { ok(store.addresses.filter { it.userId == user.id }.map { address(it) }) },
        r("POST", "buyer/addresses") { saveAddress(null) },
        r("PUT", "buyer/addresses/{id}") {
            saveAddress(store.addresses.firstOrNull { it.id.toString() == p("id") && it.userId == user.id } ?: throw Fail(404, "地址不存在"))
        },
        r("DELETE", "buyer/addresses/{id}") {
            if (!store.addresses.removeIf { it.id.toString() == p("id") && it.userId == user.id }) throw Fail(404, "地址不存在")
            ok(null, "已刪除")
        },
        r("PUT", "buyer/addresses/{id}/default") {
            val mine = store.addresses.filter { it.userId == user.id }
            val a = mine.firstOrNull { it.id.toString() == p("id") } ?: throw Fail(404, "地址不存在")
            mine.forEach { it.isDefault = it === a }
            ok(address(a))
        },
        r("GET", "buyer/memberships/my") {
            ok(user.vipUntil?.let { linkedMapOf("id" to user.id, "status" to "active", "validUntil" to it) })
        },

        // ── Wallet, bank cards, withdrawals ──
        r("GET", "smart-matching/buyer/wallet") { ok(wallet(user)) },
        r("GET", "smart-matching/buyer/wallet/ledger") {
            ok(store.ledger.filter { it.userId == user.id }.sortedByDescending { it.id }.map {
                linkedMapOf("id" to it.id, "bizType" to it.bizType, "direction" to it.direction, "amount" to it.amount,
                    "availableAfter" to it.availableAfter, "frozenAfter" to it.frozenAfter, "remark" to it.remark, "createdAt" to it.createdAt)
            })
        },
        r("POST", "smart-matching/buyer/wallet/recharge") {
            val amount = req.num("amount") ?: 0.0
            if (amount < 1) throw Fail(400, "充值金額至少為 1")
            val o = Order(store.id(), user.id, "RC" + System.currentTimeMillis().toString().takeLast(8), "recharge", now(), money(amount))
            o.remark = req.str("payChannel")
            store.orders += o
            ok(linkedMapOf("order" to linkedMapOf("id" to o.id, "orderNo" to o.orderNo)))
        },
        r("GET", "platform-fee-settings") { linkedMapOf("sellerWithdrawalFeeHkd" to store.withdrawalFeeHkd) },
        r("GET", "buyer/bank-cards") { ok(store.cards.filter { it.userId == user.id }.map { card(it) }) },
        r("POST", "buyer/bank-cards") { saveCard(null) },
        r("PUT", "buyer/bank-cards/{id}") {
            saveCard(store.cards.firstOrNull { it.id.toString() == p("id") && it.userId == user.id } ?: throw Fail(404, "銀行卡不存在"))
        },
        r("PUT", "buyer/bank-cards/{id}/default") {
            val mine = store.cards.filter { it.userId == user.id }
            val c = mine.firstOrNull { it.id.toString() == p("id") } ?: throw Fail(404, "銀行卡不存在")
            mine.forEach { it.isDefault = it === c }
            ok(card(c))
        },
        r("DELETE", "buyer/bank-cards/{id}") {
            if (!store.cards.removeIf { it.id.toString() == p("id") && it.userId == user.id }) throw Fail(404, "銀行卡不存在")
            ok(null, "已刪除")
        },
        r("GET", "buyer/withdrawals") {
            val mine = store.withdrawals.filter { it.userId == user.id }.sortedByDescending { it.id }
            val page = (req.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val size = (req.q("pageSize")?.toIntOrNull() ?: 8).coerceAtLeast(1)
            ok(linkedMapOf("data" to mine.drop((page - 1) * size).take(size).map {
                linkedMapOf("id" to it.id, "amount" to it.amount, "feeAmount" to it.fee, "actualAmount" to it.actual,
                    "status" to it.status, "createdAt" to it.createdAt, "bankName" to it.card.fields["bankName"],
                    "accountNumber" to it.card.fields["accountNumber"])
            }, "total" to mine.size))
        },
        r("POST", "buyer/withdrawals") {
            val a = user
            val c = store.cards.firstOrNull { it.id.toString() == req.str("bankCardId") && it.userId == a.id } ?: throw Fail(400, "請先選擇收款賬戶")
            val amount = money(req.num("amount") ?: 0.0)
            if (amount < 100) throw Fail(400, "最低提現金額為 HK$100")
            if (amount > a.available) throw Fail(400, "提現金額不能超過可用餘額")
            if (amount <= store.withdrawalFeeHkd) throw Fail(400, "提現金額必須大於手續費")
            // The fee comes out of the balance left after the amount; only a shortfall comes off the amount.
            val feeFromBalance = minOf(store.withdrawalFeeHkd, a.available - amount)
            a.available = money(a.available - amount - feeFromBalance)
            val actual = money(amount - (store.withdrawalFeeHkd - feeFromBalance))
            store.withdrawals += Withdrawal(store.id(), a.id, amount, store.withdrawalFeeHkd, actual, c, now())
            store.book(a, "withdraw", "out", amount + feeFromBalance, "提現申請")
            ok(null, "提現申請已提交，請等待審核")
        },

        // ── Chat ──
        r("POST", "chat/conversations") { ok(conversation(store, supportConversation(store, user))) },
        r("GET", "chat/conversations") {
            ok(store.conversations.filter { it.buyerId == user.id }.map { conversation(store, it) })
        },
        r("GET", "chat/conversations/{sessionId}/messages") {
            val c = myConversation()
            val before = req.q("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = (req.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
            ok(store.messages.filter { it.sessionId == c.id && it.id < before }.takeLast(limit).map { message(it, user.id) })
        },
        r("POST", "chat/conversations/{sessionId}/messages") {
            val c = myConversation()
            val content = req.str("content")?.trim().orEmpty()
            if (content.isEmpty()) throw Fail(400, "訊息內容不能為空")
            val m = Message(store.id(), c.id, user.id, req.str("messageType") ?: "text", content, now())
            store.messages += m
            linkedMapOf("statusCode" to 200, "code" to 200, "message" to "ok", "data" to message(m, user.id))
        },
        r("POST", "chat/conversations/{sessionId}/read") {
            val c = myConversation()
            val unread = store.messages.filter { it.sessionId == c.id && it.senderId != c.buyerId && !it.readByBuyer }
            unread.forEach { it.readByBuyer = true }
            ok(linkedMapOf("updated" to unread.size))
        },

        // ── Smart matching ──
        r("GET", "smart-matching/public/tickets") {
            ok(store.seed.tickets.filter { it.zones.isNotEmpty() && store.futureTimes(it).isNotEmpty() }.map { matchTicket(store, it) })
        },
        r("GET", "smart-matching/public/tickets/{ticketId}/options") {
            val t = store.ticket(p("ticketId"))?.takeIf { it.zones.isNotEmpty() } ?: throw Fail(404, "找不到此演出")
            val wanted = req.q("eventTime")
            val prices = store.seed.inventory.filter { i ->
                i.ticketId == t.id && i.qty > 0 && (wanted == null || Store.sameEvent(store.invTime(i), wanted))
            }.map { it.price }
            ok(linkedMapOf("ticket" to matchTicket(store, t), "eventTimes" to store.futureTimes(t).map { it.format(Store.eventFormat) },
                "zones" to t.zones.map { it.name }, "priceOptions" to t.priceOptions,
                "zonesWithReference" to t.zones.map {
                    linkedMapOf("name" to it.name, "minBudget" to it.min, "maxBudget" to it.max, "referenceLabel" to "參考 HKD ${it.min.toInt()} - ${it.max.toInt()}")
                },
                "priceRanges" to t.zones.map { linkedMapOf("zoneName" to it.name, "priceTier" to it.name, "minBudget" to it.min, "maxBudget" to it.max) },
                "marketPrice" to linkedMapOf("min" to prices.minOrNull(), "avg" to prices.takeIf { it.isNotEmpty() }?.average()?.let(::money),
                    "max" to prices.maxOrNull(), "count" to prices.size)))
        },
        r("GET", "smart-matching/buyer/demands") {
            ok(store.demands.filter { it.userId == user.id }.sortedByDescending { it.id }.map { demand(it) })
        },
        r("POST", "smart-matching/buyer/demands") { createDemand() },
        r("GET", "smart-matching/buyer/demands/{id}") {
            val d = myDemand()
            ok(linkedMapOf("demand" to demand(d), "ticket" to matchTicket(store, d.ticket), "matchHint" to hint(d)))
        },
        r("POST", "smart-matching/buyer/demands/{id}/cancel") {
            val d = myDemand()
            if (d.status !in setOf("waiting_matching", "top3_ready", "waiting_seller", "waiting_payment")) throw Fail(400, "當前狀態不可取消")
            val a = user
            d.status = "cancelled"
            a.frozen = money(a.frozen - d.deposit)
            a.available = money(a.available + d.deposit)
            store.book(a, "unfreeze_deposit", "in", d.deposit, "取消求票 ${d.demandNo}")
            ok(demand(d), "已取消，保證金已解凍")
        },
        r("POST", "smart-matching/buyer/demands/{id}/pay-balance") {
            val d = myDemand()
            if (d.status != "waiting_payment") throw Fail(400, "當前狀態無需支付尾款")
            val a = user
            if (a.available < d.balanceDue) throw Fail(400, "可用餘額不足，尾款需 HK$ %.2f".format(d.balanceDue))
            a.available = money(a.available - d.balanceDue)
            a.frozen = money(a.frozen - d.deposit)
            store.book(a, "pay_balance", "out", d.balanceDue, "支付尾款 ${d.demandNo}")
            d.status = "paid_waiting"
            d.balanceDue = 0.0
            ok(demand(d), "尾款支付成功")
        },

        // ── News (public) ──
        r("GET", "news/public") {
            val page = req.q("pageUrl")?.trim()?.trim('/')?.removeSuffix(".html")
            val size = (req.q("pageSize")?.toIntOrNull() ?: 6).coerceAtLeast(1)
            ok(linkedMapOf("list" to store.seed.news.filter { page == null || it.pageUrl == page }.sortedBy { it.daysAgo }.take(size).map { news(store, it) }))
        },
        r("GET", "news/public/{idOrSlug}") {
            val key = p("idOrSlug")
            val n = store.seed.news.firstOrNull { it.slug == key || it.id.toString() == key } ?: throw Fail(404, "找不到此消息")
            ok(LinkedHashMap(news(store, n)).apply {
                put("contentBlocks", n.blocks.mapIndexed { i, b ->
                    linkedMapOf("id" to "${n.id}-$i", "type" to b.type, "text" to b.text, "url" to b.url, "caption" to b.caption)
                })
                put("related", store.seed.news.filter { it.pageUrl == n.pageUrl && it !== n }.sortedBy { it.daysAgo }.take(3).map { news(store, it) })
            })
        },
    )

    private fun news(s: Store, n: News) = linkedMapOf<String, Any?>("id" to n.id, "slug" to n.slug, "title" to n.title, "summary" to n.summary,
        "coverImageUrl" to n.cover, "publishedAt" to s.today.minusDays(n.daysAgo.toLong()).atTime(10, 0).format(Store.siteFormat))
}
