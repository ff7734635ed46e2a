/*
 * Base exception whose message fromThrowable shows to the user unchanged.
 */
package com.syromex.buyer.data.remote

open class AuthException(message: String) : Exception(message)
