/*
 * AuthException subtype for an expired session, whose default message asks the user to log in
 * again before paying.
 */
package com.syromex.buyer.data.remote

class SessionExpiredException(message: String = "登入已過期，請重新登入後再付款") : AuthException(message)
