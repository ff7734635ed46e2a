/*
 * Builds the gradient top of the home tab: the logo and a notification button in one row, with a
 * rounded search bar below. It holds no state of its own. It only reports taps through its two
 * callbacks, and the badge number comes straight from unreadCount.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.ui.components.AppLogo
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Logo, the messages button with its unread badge, and the search bar that opens the search
 * overlay.
 */
@Composable
internal fun HomeHeader(
    unreadCount: Int,
    onNotificationClick: () -> Unit,
    onSearchClick: () -> Unit,
) {
    // background is applied before belowStatusBar, so the gradient also fills the area behind the
    // status bar while the content is pushed below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandBrushes.Header)
            .belowStatusBar()
            .padding(start = 18.dp, end = 18.dp, bottom = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppLogo(size = 36.dp)
            // The weighted spacer pushes the notification column to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The whole column, icon and label together, is the tap target.
            Column(
                modifier = Modifier.clickable(onClick = onNotificationClick),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The badge is drawn only when the count is positive, so zero or a negative number
                // shows nothing. Large counts such as 120 are shown in full.
                BadgedBox(
                    badge = {
                        if (unreadCount > 0) {
                            Badge(containerColor = BrandColors.Danger) { Text(text = unreadCount.toString()) }
                        }
                    },
                ) {
                    Icon(Icons.Outlined.Notifications, contentDescription = null, tint = Color.White)
                }
                Text(text = "通知", color = Color.White, fontSize = 11.sp)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // This is a clickable row, not a text field: it only calls onSearchClick, and typing
        // happens in the search overlay. clickable comes after clip, so the ripple keeps the
        // rounded shape. The inner padding lies inside the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White)
                .clickable(onClick = onSearchClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = BrandColors.Purple)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "搜尋演出", color = BrandColors.TextSecondary, fontSize = 14.sp)
        }
    }
}
