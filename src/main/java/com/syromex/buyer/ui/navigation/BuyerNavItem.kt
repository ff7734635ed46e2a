package com.syromex.buyer.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.syromex.buyer.ui.theme.BrandColors

/** One tab of the bottom bar: icon over label, brand purple when selected. */
@Composable
internal fun RowScope.BuyerNavItem(
    selected: Boolean,
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = label) },
        label = { Text(label) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = BrandColors.Purple,
            selectedTextColor = BrandColors.Purple,
            indicatorColor = Color.Transparent,
            unselectedIconColor = BrandColors.TextSecondary,
            unselectedTextColor = BrandColors.TextSecondary,
        ),
    )
}
