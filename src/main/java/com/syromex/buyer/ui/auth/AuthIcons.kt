package com.syromex.buyer.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.syromex.buyer.ui.theme.BrandColors

object AuthIcons {
  /**
   * Held in an object, so every back button reuses this one composable lambda instead of building
   * a new one.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = BrandColors.Purple)
  }
}
