package com.syromex.buyer.data.remote

// ── Orders ─────────────────────────────────────────────────────────────

data class CreateOrderRequest(
    val sources: List<String>,
    val targets: List<String>,
    val useBalance: Boolean = false,
)

/**
 * Only id is required; every other field may be absent.
 */
data class CreatedOrderDto(
    val id: String,
    val orderNo: String? = null,
    val totalPrice: Double? = null,
    val status: String? = null,
)

data class OrderLogisticsDto(
    val trackingNumber: String? = null,
    val shippingCarrier: String? = null,
    val events: List<LogisticsEventDto> = emptyList(),
)

data class LogisticsEventDto(
    val content: String? = null,
    val occurredOn: String? = null,
)

/** Request and result of a buyer listing an owned ticket for resale. */
data class StartResaleRequest(
    val listPrice: Double? = null,
    val targetPrice: Double? = null,
    val commissionRate: Double = 0.0,
    val priceMode: String = "free",
    val customFloor: Double? = null,
    val customCeil: Double? = null,
    val useBalance: Boolean = false,
)

/**
 * Every field is nullable, so callers cannot assume an id or an amount to pay.
 */
data class StartResaleResult(
    val id: String? = null,
    val mode: String? = null,
    val status: String? = null,
    val amountToPay: Double? = null,
)

/**
 * Both the list and its entries are nullable.
 */
data class CancelOrderRequest(
    val remark: String? = null,
    val images: List<String?>? = null,
)

// ── Payments ───────────────────────────────────────────────────────────

data class SunratePayRequest(
    val from: String,
    val currency: String = "CNY",
)

data class PaypalPayRequest(
    val amount: Double,
    val from: String,
    val returnUrl: String,
    val cancelUrl: String,
    val currency: String = "USD",
)

/**
 * fxRate defaults to 0.0 and currency to HKD; each pay request sets its own currency default
 * (Sunrate CNY, PayPal USD).
 */
data class AntomPayRequest(
    val amount: Double,
    val from: String,
    val returnUrl: String,
    val cancelUrl: String,
    val currency: String = "HKD",
    val fxRate: Double = 0.0,
)

data class CapturePaypalRequest(val paymentId: String)

data class CheckOrderPayRequest(val from: String)

/** Result of creating a payment: either a QR code / pay URL or a redirect URL. */
data class PayLinkDto(
    val paymentId: String? = null,
    val redirectUrl: String? = null,
    val qrCodeUrl: String? = null,
    val qrCodeDataUrl: String? = null,
    val payUrl: String? = null,
    val orderId: String? = null,
    val id: String? = null,
)

/** Renders an id that may arrive as a number or a string; null becomes "". */
internal fun anyId(value: Any?): String = when (value) {
    is Number -> value.toLong().toString()
    is String -> value
    else -> value?.toString().orEmpty()
}

/**
 * captureId is Any? because it may arrive as a number or a string. Gson reads untyped numbers as
 * Double, so pass it through anyId, which turns 42.0 into "42".
 */
data class PayCheckDto(
    val captureId: Any? = null,
    val status: String? = null,
    val completedOn: String? = null,
)

/** Picks the first candidate that is non-empty after trimming, or "". */
internal fun firstNonBlank(vararg values: String?): String =
    values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()

// ── Addresses ──────────────────────────────────────────────────────────

data class BuyerAddressDto(
    val id: String,
    val alias: String? = null,
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val city: String? = null,
    val province: String? = null,
    val zipCode: String? = null,
    val countryCode: String? = null,
    val mobile: String? = null,
    val recipientName: String? = null,
    val isDefault: Boolean = false,
)

/**
 * Optional text fields default to empty strings, while isDefault defaults to null rather than
 * false.
 */
data class CreateAddressRequest(
    val alias: String,
    val recipientName: String,
    val countryCode: String,
    val mobile: String,
    val addressLine1: String,
    val addressLine2: String = "",
    val city: String,
    val province: String = "",
    val zipCode: String = "",
    val isDefault: Boolean? = null,
)

/**
 * Carries no city, province, zipCode or isDefault; the default flag changes through
 * setDefaultAddress.
 */
data class UpdateAddressRequest(
    val alias: String,
    val recipientName: String,
    val countryCode: String,
    val mobile: String,
    val addressLine1: String,
    val addressLine2: String = "",
)

// ── Membership ─────────────────────────────────────────────────────────

data class BuyerMembershipDto(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val cycleType: Int = 0,
    val price: Double? = null,
    val intervalCount: Int = 0,
    val lifetime: Boolean = false,
    val addOnChatGPT: Boolean = false,
)
