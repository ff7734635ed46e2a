package com.syromex.buyer.ui.profile

/** 錢包操作分頁：充值 / 提現 */
enum class WalletTab { RECHARGE, WITHDRAW }
