/*
 * Models a buyer's bank card, turning its loosely typed id and default flag into text and a
 * Boolean and masking the account number for display.
 */
package com.syromex.buyer.data.remote

data class BuyerBankCardDto(
    val id: Any? = null,
    val bankName: String? = null,
    val bankCode: String? = null,
    val swiftCode: String? = null,
    val accountNumber: String? = null,
    val accountName: String? = null,
    val currency: String? = null,
    val isDefault: Any? = null,
) {
    val idText: String
        get() = when (id) {
            is Number -> id.toLong().toString()
            is String -> id
            else -> id?.toString().orEmpty()
        }

    /**
     * Any nonzero number counts as default here, so 2 gives true.
     */
    val defaultCard: Boolean
        get() = when (val v = isDefault) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> false
        }

    val maskedNumber: String
        get() {
            val raw = accountNumber.orEmpty().replace(" ", "")
            // Numbers of four characters or fewer stay unmasked, and an empty one shows a dash;
            // "1234 5678 9012" becomes "**** **** **** 9012".
            if (raw.length <= 4) return raw.ifBlank { "—" }
            return "**** **** **** ${raw.takeLast(4)}"
        }
}
