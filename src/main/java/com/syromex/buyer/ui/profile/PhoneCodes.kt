/*
 * Holds the dialling codes offered for phone numbers, each with a display label and a code value,
 * plus lookups over them.
 */
package com.syromex.buyer.ui.profile

object PhoneCodes {
    val all = listOf(
        PhoneCodeOption("中國香港 +852", "+852"),
        PhoneCodeOption("中國澳門 +853", "+853"),
        PhoneCodeOption("中國 +86", "+86"),
        PhoneCodeOption("臺灣 +886", "+886"),
        PhoneCodeOption("美國/加拿大 +1", "+1"),
        PhoneCodeOption("英國 +44", "+44"),
        PhoneCodeOption("新加坡 +65", "+65"),
        PhoneCodeOption("日本 +81", "+81"),
        PhoneCodeOption("韓國 +82", "+82"),
        PhoneCodeOption("澳大利亞 +61", "+61"),
        PhoneCodeOption("馬來西亞 +60", "+60"),
        PhoneCodeOption("泰國 +66", "+66"),
        PhoneCodeOption("菲律賓 +63", "+63"),
        PhoneCodeOption("印度 +91", "+91"),
        PhoneCodeOption("俄羅斯/哈薩克 +7", "+7")
    )

    /**
     * Longest codes come first, and the sort is stable, so codes of the same length keep their
     * list order.
     */
    val prefixes = all.map { it.value }.sortedByDescending { it.length }

    /**
     * The first match wins, and an unknown code is shown as the raw value itself.
     */
    fun labelOf(value: String): String = all.firstOrNull { it.value == value }?.label ?: value
}
