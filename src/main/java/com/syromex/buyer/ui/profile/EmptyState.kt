package com.syromex.buyer.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.ui.theme.BrandColors

/** 空狀態：圖示 + 標題 */
@Composable
fun EmptyState(icon: String, title: String) {
    Column(
        modifier = Modifier.padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(icon, fontSize = 40.sp)
        Text(title, color = BrandColors.TextSecondary, fontSize = 14.sp)
    }
}
