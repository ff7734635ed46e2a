/*
 * Declares four plain constants, FORM first and MY_REQUESTS last, with no fields or methods
 * attached.
 */
package com.syromex.buyer.ui.request

enum class RequestTicketPage {
    FORM,
    CONFIRM,
    WAITING,
    MY_REQUESTS,
}
