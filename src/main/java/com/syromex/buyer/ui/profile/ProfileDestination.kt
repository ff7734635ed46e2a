/*
 * Enumerates the nine profile destinations a caller can choose between.
 */
package com.syromex.buyer.ui.profile

enum class ProfileDestination {
    ORDERS,
    FACE_TO_FACE,
    ADDRESSES,
    WALLET,
    ACCOUNT,
    EDIT,
    PASSWORD,
    CONTACT,
    CLOSE_ACCOUNT
}
