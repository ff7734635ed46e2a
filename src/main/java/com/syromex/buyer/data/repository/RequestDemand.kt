package com.syromex.buyer.data.repository

/** 买家展示模型。 */
data class RequestDemand(
  val id: String,
  val demandNo: String,
  val status: String,
  val ticketTitle: String,
  val eventTime: String,
  val eventTimeLabel: String,
  val zone: String,
  val quantity: Int,
  val depositTotal: Double,
  val budgetMax: Double,
  val remark: String,
  val orderId: String,
  val balanceDue: Double,
  val balanceDueDeadline: String,
  val matchHint: String,
  val preferences: Map<String, Any?>,
)
