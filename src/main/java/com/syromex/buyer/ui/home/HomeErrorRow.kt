/*
 * An inline error line with a retry button, used both for home loading errors and for search
 * errors.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syromex.buyer.ui.theme.BrandColors

/**
 * The message takes the remaining width and wraps. The retry button keeps its natural size at the
 * right edge, however long the message is.
 */
@Composable
internal fun HomeErrorRow(
    errorMessage: String,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = errorMessage,
            modifier = Modifier.weight(1f),
            color = BrandColors.Danger,
            fontSize = 13.sp,
        )
        TextButton(onClick = onRetry) { Text(text = "重試") }
    }
}
