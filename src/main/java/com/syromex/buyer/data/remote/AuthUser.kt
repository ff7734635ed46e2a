/*
 * Holds a user record read via Gson; the phone and country-code fields accept both camelCase and
 * snake_case keys.
 */
package com.syromex.buyer.data.remote

import com.google.gson.annotations.SerializedName

data class AuthUser(
    val id: Any? = null,
    val email: String? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val role: String? = null,
    @SerializedName(value = "fullPhone", alternate = ["full_phone"])
    val fullPhone: String? = null,
    @SerializedName(value = "countryCode", alternate = ["country_code"])
    val countryCode: String? = null,
) {
    /**
     * A numeric id such as 42.0 becomes "42" through toLong, dropping any fraction; a null id
     * gives an empty string.
     */
    val idText: String
        get() = when (id) {
            is Number -> id.toLong().toString()
            is String -> id
            else -> id?.toString().orEmpty()
        }
}
