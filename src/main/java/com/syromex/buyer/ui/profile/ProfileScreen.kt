package com.syromex.buyer.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.data.session.SessionSnapshot
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun ProfileScreen(
    session: SessionSnapshot,
    onRequestAuth: () -> Unit,
    onLogout: () -> Unit,
    onMenuClick: (ProfileDestination) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .verticalScroll(rememberScrollState()),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(BrandBrushes.Header)
                .belowStatusBar(16)
                .padding(start = 18.dp, end = 18.dp, bottom = 20.dp),
        ) {
            if (session.isLoggedIn) {
                Text(
                    text = session.nickname?.takeIf { it.isNotBlank() } ?: session.email.orEmpty(),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(text = session.email.orEmpty(), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
            } else {
                Text(text = "未登入", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                GradientButton(text = "登入 / 註冊", onClick = onRequestAuth)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
        ) {
            ProfileDestination.entries.forEach { destination ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onMenuClick(destination) }
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(text = profileMenuLabel(destination), color = BrandColors.TextPrimary, fontSize = 15.sp)
                    Text(text = "›", color = BrandColors.TextSecondary, fontSize = 18.sp)
                }
            }
        }

        if (session.isLoggedIn) {
            GradientButton(
                text = "登出",
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

private fun profileMenuLabel(destination: ProfileDestination): String = when (destination) {
    ProfileDestination.ORDERS -> "訂單"
    ProfileDestination.FACE_TO_FACE -> "我的面交"
    ProfileDestination.ADDRESSES -> "收貨地址"
    ProfileDestination.WALLET -> "我的錢包"
    ProfileDestination.ACCOUNT -> "我的賬戶"
    ProfileDestination.EDIT -> "編輯資料"
    ProfileDestination.PASSWORD -> "修改密碼"
    ProfileDestination.CONTACT -> "聯繫客服"
    ProfileDestination.CLOSE_ACCOUNT -> "註銷賬號"
}
