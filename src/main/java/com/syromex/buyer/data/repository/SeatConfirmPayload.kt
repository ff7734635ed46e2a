/*
 * Bundles a popup ticket DTO and a ticket inventory DTO into one value.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketInventoryDto

data class SeatConfirmPayload(val ticket: PopupTicketDto, val inventory: TicketInventoryDto)
