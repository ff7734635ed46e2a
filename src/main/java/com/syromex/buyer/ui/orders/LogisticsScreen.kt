/*
 * Renders an order's shipping details in Compose from a loading flag, an optional logistics DTO
 * and an optional error message. LogisticsScreen shows one of three bodies: a spinner, an error
 * with a retry button, or the content. For the content it passes the same DTO to a summary card
 * and a trace timeline card, and each card decides on its own whether the DTO counts as available.
 * The system back gesture and the top-bar arrow both call onBack. The summary card passes a
 * trimmed tracking number through a callback to copyTrackingNumber, which puts it on the clipboard
 * and shows a toast.
 */
package com.syromex.buyer.ui.orders

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import com.syromex.buyer.data.remote.LogisticsTraceDto
import com.syromex.buyer.data.remote.OrderLogisticsDto
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 訂單物流詳情。
 */
@Composable
fun LogisticsScreen(
    loading: Boolean,
    dto: OrderLogisticsDto?,
    error: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    // BackHandler catches the system back gesture while this screen is in composition, so it and
    // the arrow button both run the same onBack.
    BackHandler(onBack = onBack)
    // The context is read during composition and captured by the copy lambda, because composition
    // locals cannot be read later from inside a click handler.
    val context = LocalContext.current
    Box(
        Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        tint = BrandColors.TextPrimary
                    )
                }
                Text(
                    "快遞信息",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = BrandColors.TextPrimary
                )
            }

            when {
                // The spinner shows only while neither data nor an error has arrived. If a DTO
                // already exists, loading=true keeps showing the existing content instead of
                // falling back to the spinner.
                loading && dto == null && error == null ->
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = BrandColors.Purple,
                            strokeWidth = 3.dp
                        )
                    }

                // The full-screen error shows only when there is no DTO. If a DTO is present, the
                // content branch wins and the error text is not shown.
                error != null && dto == null ->
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(top = 64.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(error, fontSize = 14.sp, color = BrandColors.TextSecondary)
                        Spacer(Modifier.height(16.dp))
                        GradientButton(
                            "重新載入",
                            onClick = onRetry,
                            modifier = Modifier.width(140.dp),
                            height = 42.dp
                        )
                    }

                else -> {
                    // This branch is also reached when loading is false and both dto and error are
                    // null. The cards then receive null and show their "logistics not filled in"
                    // fallback texts.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        LogisticsSummaryCard(
                            logistics = dto,
                            onCopyTracking = { copyTrackingNumber(context, it) }
                        )
                        LogisticsTracesCard(logistics = dto)
                        // spacedBy already puts 12dp between the cards. This spacer adds room
                        // below the last card at the end of the scroll.
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun LogisticsSummaryCard(
    logistics: OrderLogisticsDto?,
    onCopyTracking: (String) -> Unit
) {
    // This is true only for a non-null DTO whose available flag is exactly true. A null DTO or any
    // other flag value counts as unavailable.
    val available = logistics?.available == true
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(BrandColors.SoftBg),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.LocalShipping,
                        contentDescription = null,
                        tint = BrandColors.Purple
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "物流詳情",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = BrandColors.TextPrimary
                    )
                    // Example: if available and statusText is "  In transit ", the result is "In
                    // transit". If available and statusText is null or blank, it shows the
                    // "updating" text. If unavailable, it shows the DTO's message, or the "not
                    // filled in" text when that message is null or blank.
                    val statusText = when {
                        available -> logistics?.statusText
                        else -> logistics?.message
                    }?.trim().orEmpty().ifBlank {
                        if (available) "物流更新中" else "尚未填寫物流信息"
                    }
                    Text(
                        statusText,
                        fontSize = 13.sp,
                        color = BrandColors.Purple,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // The courier and tracking rows appear only when available. An unavailable DTO shows
            // just the icon, the title and the status line above.
            if (available) {
                Spacer(Modifier.height(14.dp))
                LogisticsInfoRow(
                    label = "快遞公司",
                    value = logistics?.expressCompany?.trim().orEmpty().ifBlank { "—" }
                )
                // This stays null when the DTO field is null, so the display check and the copy
                // check below both handle null.
                val trackingNumber = logistics?.trackingNumber?.trim()
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "運單號",
                        fontSize = 13.sp,
                        color = BrandColors.TextSecondary,
                        modifier = Modifier.weight(1f)
                    )
                    // A null or blank number shows a dash instead of an empty value.
                    Text(
                        if (trackingNumber.isNullOrBlank()) "—" else trackingNumber,
                        fontSize = 13.sp,
                        color = BrandColors.TextPrimary,
                        fontWeight = FontWeight.Medium
                    )
                    // After trim, a non-empty string cannot be blank, so this check agrees with
                    // the one above. The smart cast lets trackingNumber go to the callback as a
                    // non-null String.
                    if (!trackingNumber.isNullOrEmpty()) {
                        TextButton(onClick = { onCopyTracking(trackingNumber) }) {
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = null,
                                tint = BrandColors.Purple,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "複製",
                                fontSize = 12.sp,
                                color = BrandColors.Purple,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LogisticsTracesCard(logistics: OrderLogisticsDto?) {
    // A trace is kept when its description or its time has non-whitespace text. For example, a
    // trace with only a location and a null description and time is dropped before the list is
    // rendered.
    val traces = logistics?.traces.orEmpty()
        .filter {
            !it.description?.trim().isNullOrBlank() || !it.time?.trim().isNullOrBlank()
        }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "物流軌跡",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = BrandColors.TextPrimary
            )
            Spacer(Modifier.height(12.dp))

            // The availability check comes first, so an unavailable DTO never shows traces even if
            // its list has entries. Next, an empty list after filtering, including one where every
            // trace was dropped, shows the "syncing, check later" text.
            when {
                logistics?.available != true ->
                    Text(
                        logistics?.message?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "尚未填寫物流信息",
                        fontSize = 13.sp,
                        color = BrandColors.TextSecondary
                    )

                traces.isEmpty() ->
                    Text(
                        "物流信息同步中，請稍後再查看",
                        fontSize = 13.sp,
                        color = BrandColors.TextSecondary
                    )

                else ->
                    traces.forEachIndexed { index, trace ->
                        LogisticsTraceRow(
                            dto = trace,
                            isFirst = index == 0,
                            isLast = index == traces.lastIndex
                        )
                    }
            }
        }
    }
}

@Composable
private fun LogisticsTraceRow(
    dto: LogisticsTraceDto,
    isFirst: Boolean,
    isLast: Boolean
) {
    // The first trace in list order gets a larger purple dot and bold primary-colour text. The
    // last trace has no connector line below it. A one-item list sets both flags on the same row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.width(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier
                    .size(if (isFirst) 12.dp else 8.dp)
                    .clip(CircleShape)
                    .background(if (isFirst) BrandColors.Purple else Color(0xFFD4CBE8))
            )
            // The connector has a fixed 46dp height rather than following the height of the text
            // column beside it.
            if (!isLast) {
                Box(
                    Modifier
                        .width(2.dp)
                        .height(46.dp)
                        .background(Color(0xFFE8E2F3))
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // The 14dp bottom padding separates rows. The last row drops it so the card's own padding
        // ends the list.
        Column(Modifier.padding(bottom = if (isLast) 0.dp else 14.dp)) {
            // A blank description falls back to a generic "logistics update" label. This case
            // occurs because the filter keeps traces that have only a time.
            Text(
                dto.description?.trim().orEmpty().ifBlank { "物流更新" },
                fontSize = 13.sp,
                color = if (isFirst) BrandColors.TextPrimary else BrandColors.TextSecondary,
                fontWeight = if (isFirst) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 18.sp
            )
            // Example: time " 10:30 " and location "Hub A" give "10:30  Hub A". A time alone gives
            // "10:30". If both are null or blank, the result is "", and the meta line and its
            // spacer are skipped.
            val meta = listOfNotNull(
                dto.time?.trim()?.takeIf { it.isNotEmpty() },
                dto.location?.trim()?.takeIf { it.isNotEmpty() }
            ).joinToString("  ")
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    meta,
                    fontSize = 11.sp,
                    color = BrandColors.TextSecondary
                )
            }
        }
    }
}

@Composable
private fun LogisticsInfoRow(label: String, value: String) {
    // SpaceBetween pins the label to the left and the value to the right. The 12dp spacer keeps a
    // minimum gap when the value is long.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            fontSize = 13.sp,
            color = BrandColors.TextSecondary
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            fontSize = 13.sp,
            color = BrandColors.TextPrimary,
            fontWeight = FontWeight.Medium
        )
    }
}

private fun copyTrackingNumber(context: Context, trackingNumber: String) {
    // The clipboard service is fetched from the captured context at click time and cast to
    // ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Setting the primary clip replaces whatever the clipboard held. "trackingNumber" is only the
    // clip's description label; the copied text is the number itself.
    clipboard.setPrimaryClip(
        ClipData.newPlainText("trackingNumber", trackingNumber)
    )
    // A short toast confirms the copy, since the clipboard change is otherwise invisible on
    // screen.
    Toast.makeText(context, "已複製運單號", Toast.LENGTH_SHORT).show()
}
