/*
 * Declares the seller package's singleton object, which has no members or state.
 */
package com.syromex.seller

object SellerApp
