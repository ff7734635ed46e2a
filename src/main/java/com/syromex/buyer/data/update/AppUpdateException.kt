/*
 * Carries a user-facing message for the update failures that the download path raises.
 */
package com.syromex.buyer.data.update

class AppUpdateException(message: String) : Exception(message)
