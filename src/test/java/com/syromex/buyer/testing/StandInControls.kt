// Test-side controls of the stand-in (stubs/): what payment services, sellers and support do to
// the servers' state. They live among the tests alone: no endpoint of the stand-in does any of these.
package com.syromex.buyer.testing

import com.syromex.stubs.Order
import com.syromex.stubs.PayAttempt
import com.syromex.stubs.SeedVersion
import com.syromex.stubs.StandIn
import com.syromex.stubs.Store
import com.syromex.stubs.Message
import com.syromex.stubs.Trace
import com.syromex.stubs.BuyerRoutes
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The last verification code "emailed" to [email] (any purpose), or null. */
fun StandIn.lastEmailCode(email: String): String? = withStore { s -> s.codes.lastOrNull { it.email == email.trim().lowercase() }?.code }

/** Marks a pending order paid, as a payment service would (a recharge order credits the wallet). */
fun StandIn.markPaid(orderId: String) = withStore { s -> s.markPaid(s.order(orderId) ?: error("no order $orderId")) }

/** The pay attempts recorded for [orderId] (channel: sunrate/paypal/antom; method: e.g. ALIPAY_CN). */
fun StandIn.payAttempts(orderId: String): List<PayAttempt> = withStore { s -> s.payAttempts.filter { it.orderId.toString() == orderId } }

/** Adds [amount] HKD to the account's available wallet balance (ledger row "recharge"). */
fun StandIn.creditWallet(email: String, amount: Double) = withStore { s -> s.credit(s.account(email) ?: error("no account $email"), amount) }

/** Moves a paid order to shipped with a courier, tracking number and one trace. */
fun StandIn.shipOrder(orderId: String, company: String = "順豐速運", tracking: String = "SF1234567890") = withStore { s ->
    val o = s.order(orderId) ?: error("no order $orderId")
    o.status = "shipped"; o.expressCompany = company; o.trackingNumber = tracking
    o.traces.add(0, Trace(Store.now(), "快件已由賣家寄出", "香港", "shipped"))
}

/** Sets any order status (e.g. "ticket_issued", "completed", "refunded"). */
fun StandIn.setOrderStatus(orderId: String, status: String) = withStore { s -> (s.order(orderId) ?: error("no order $orderId")).status = status }

/** A seller matched the demand at [pricePerTicket]: it now waits for the balance (total minus deposit). */
fun StandIn.matchDemand(demandId: String, pricePerTicket: Double) = withStore { s ->
    val d = s.demands.first { it.id.toString() == demandId }
    d.status = "waiting_payment"
    d.balanceDue = Store.money(pricePerTicket * d.quantity - d.deposit).coerceAtLeast(0.0)
    d.deadline = Store.now(java.time.Instant.now().plusSeconds(86_400))
}

/** Official support writes [text] to the account's support conversation (created if missing). */
fun StandIn.supportSays(email: String, text: String) = withStore { s ->
    val a = s.account(email) ?: error("no account $email")
    val c = BuyerRoutes.supportConversation(s, a)
    s.messages += Message(s.id(), c.id, 0, "text", text, Store.now())
}

/** The update manifest's answer (default: the app's own versionCode 11, so no update dialog). */
fun StandIn.setLatestVersion(versionCode: Int, force: Boolean = false, notes: String = "新版本") = withStore { s ->
    s.latestVersion = SeedVersion(versionCode, "1.0.$versionCode", notes, force)
}

/** Signs a token for [email] living [ttlSeconds] (negative: already expired). */
fun StandIn.tokenFor(email: String, ttlSeconds: Long): String = withStore { s -> s.token(s.account(email) ?: error("no account $email"), ttlSeconds) }

private fun Store.markPaid(o: Order) {
    if (o.status != "pending") throw IllegalStateException("order ${o.id} is ${o.status}, not pending")
    o.status = "paid"
    o.paidAt = Store.now()
    val a = account(o.userId)!!
    when {
        o.kind == "recharge" -> { o.status = "completed"; credit(a, o.total) }
        o.ticket?.id == 99L -> { a.vipUntil = Store.now(Instant.now().plus(365, ChronoUnit.DAYS)); o.status = "completed" }
    }
}
