package com.syromex.buyer.ui.profile

data class PhoneCodeOption(val label: String, val value: String)
