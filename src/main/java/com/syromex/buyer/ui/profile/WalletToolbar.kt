package com.syromex.buyer.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syromex.buyer.ui.components.GradientButton

/** 充值 / 提現 切換按鈕；銀行卡頁打開時停用。 */
@Composable
fun WalletToolbar(showBankCards: Boolean, onRecharge: () -> Unit, onWithdraw: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GradientButton(text = "充值", onClick = onRecharge, modifier = Modifier.weight(1f), enabled = !showBankCards, height = 44.dp)
        GradientButton(text = "提現", onClick = onWithdraw, modifier = Modifier.weight(1f), enabled = !showBankCards, height = 44.dp)
    }
}
