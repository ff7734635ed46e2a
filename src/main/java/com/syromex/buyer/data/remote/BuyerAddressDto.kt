/*
 * Models a buyer's delivery address whose id and default flag arrive loosely typed, and derives
 * its display text from the nullable fields.
 */
package com.syromex.buyer.data.remote

data class BuyerAddressDto(
    val id: Any? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val countryCode: String? = null,
    val country: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val detailAddress: String? = null,
    val postalCode: String? = null,
    val isDefault: Any? = null,
) {
    val idText: String get() = anyId(id)

    /**
     * Only 1, true, "1" or "true" in any case count as default; 2, 0 or null give false.
     */
    val isDefaultAddress: Boolean get() = when (val v = isDefault) {
        is Number -> v.toInt() == 1
        is Boolean -> v
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> false
    }

    val displayLine: String
        get() {
            // Null or blank parts are dropped, so only city "A" and district "B" give "A B";
            // nothing left shows the placeholder.
            val parts = listOf(country, province, city, district, detailAddress).mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
            val line = parts.joinToString(" ")
            return line.ifBlank { "（無詳細地址）" }
        }

    val phoneDisplay: String
        get() {
            val code = countryCode?.trim().orEmpty()
            val phone = receiverPhone?.trim().orEmpty()
            // Trimmed code "+886" and phone "912" give "+886 912"; if both are blank the result is
            // empty.
            return listOf(code, phone).filter { it.isNotEmpty() }.joinToString(" ")
        }
}
