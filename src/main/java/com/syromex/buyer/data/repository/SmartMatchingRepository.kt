package com.syromex.buyer.data.repository

/**
 * Deposit charged per ticket; for 4 tickets that totals 1200.0.
 */
const val SM_DEPOSIT_PER_TICKET = 300.0
