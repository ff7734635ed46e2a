package com.syromex.buyer.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.ui.theme.BrandBrushes

/** 錢包總覽：可用餘額、凍結金額、累計充值；載入錯誤在此行內顯示。 */
@Composable
fun WalletOverviewCard(state: WalletUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(BrandBrushes.Header)
            .padding(18.dp),
    ) {
        Text("可用餘額", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        Text(state.wallet.availableText, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))
        Row {
            Column(modifier = Modifier.weight(1f)) {
                Text("凍結金額", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text(state.wallet.frozenText, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("累計充值", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text(state.wallet.rechargedText, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        state.errorMessage?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(it, color = Color.White, fontSize = 12.sp)
        }
    }
}
