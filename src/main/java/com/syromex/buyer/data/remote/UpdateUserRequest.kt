/*
 * User profile update body whose four fields all default to null; two of them use snake_case
 * names.
 */
package com.syromex.buyer.data.remote

data class UpdateUserRequest(
    val nickname: String? = null,
    val phone: String? = null,
    val country_code: String? = null,
    val full_phone: String? = null,
)
