/*
 * Shows whether a checkout payment went through, and lets the user go to their orders or home from
 * any outcome. The screen gets a PayResultViewModel keyed by order ID and payment method and built
 * with the application's checkout repository. It watches that model's uiState and draws one of
 * three branches: a spinner, a success badge, or a pending badge whose title is chosen from the
 * state's message. Two buttons sit below every branch, and back navigation always goes home. While
 * the payment is not settled, a tappable text calls vm.refresh(), and taps are ignored while a
 * check is already running.
 */
package com.syromex.buyer.ui.checkout

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.theme.BrandColors

/**
 * 支付結果頁。
 *
 * 依 [orderId] + [payMethod] 向後端確認付款狀態：成功顯示「支付完成」，
 * 失敗 / 未完成則可重新確認；兩者皆可查看訂單或返回首頁。
 */
@Composable
fun PayResultScreen(
    orderId: String,
    payMethod: String,
    onHome: () -> Unit,
    onOrders: () -> Unit,
) {
    // The cast needs the application class to be BuyerApplication; any other Application type
    // throws ClassCastException during composition.
    val app = LocalContext.current.applicationContext as BuyerApplication
    // 以 orderId + payMethod 區分 ViewModel 實例。
    val key = "pay-result-$orderId-$payMethod"
    // With a key, viewModel returns the instance already stored under that key in the current
    // ViewModelStoreOwner. The factory, and the orderId and payMethod passed to it, are used only
    // when no instance exists yet. Recomposition therefore does not restart the check.
    val vm =
        viewModel<PayResultViewModel>(
            key = key,
            factory =
                PayResultViewModelFactory(
                    checkoutRepository = app.checkoutRepository,
                    orderId = orderId,
                    payMethod = payMethod,
                ),
        )
    // Each new uiState emission triggers a recomposition, so the branches below always reflect the
    // latest check.
    val state by vm.uiState.collectAsState()

    // 返回鍵一律導回首頁。
    BackHandler(onBack = onHome)

    Box(
        modifier =
            Modifier.fillMaxSize()
                .background(BrandColors.SoftBg)
                .statusBarsPadding()
                .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Order matters here. The spinner shows only when checking and hasResult is false, so
            // a later refresh keeps the earlier result on screen instead of blanking it. Settled
            // wins next. Everything else, including checking = false with no result, falls to the
            // pending branch.
            when {
                // 初次進場向後端確認中
                state.checking && !state.hasResult -> {
                    CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = "正在確認支付結果…",
                        color = BrandColors.TextSecondary,
                        fontSize = 15.sp,
                    )
                }
                state.settled -> {
                    ResultBadge(success = true)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = "支付完成",
                        color = BrandColors.TextPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "訂單已更新，您可返回首頁或查看訂單。",
                        color = BrandColors.TextSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                else -> {
                    ResultBadge(success = false)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = unpaidTitle(state.message),
                        color = BrandColors.TextPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The message feeds both the title and this line; a blank message gives the
                    // default hint here and the "not yet confirmed" title.
                    Text(
                        text = state.message.ifBlank { "若您已完成付款，請稍候再確認，或前往訂單查看。" },
                        color = BrandColors.TextSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Spacer(Modifier.height(36.dp))

            GradientButton(text = "查看訂單", onClick = onOrders)

            Spacer(Modifier.height(12.dp))

            // 次要按鈕：返回首頁
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.dp, BrandColors.Purple.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                        .background(Color.White)
                        .clickable(onClick = onHome),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "返回首頁",
                    color = BrandColors.Purple,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Hidden once settled, so a confirmed payment cannot be re-checked. While checking,
            // the label switches and clickable(enabled = false) ignores taps, so refresh is not
            // called again mid-check.
            if (!state.settled) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = if (state.checking) "正在重新確認…" else "重新確認",
                    modifier = Modifier.clickable(enabled = !state.checking) { vm.refresh() },
                    color = BrandColors.TextSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Substring match on the state message. For example, "支付已取消" contains "取消" and gives the cancelled
 * title. Both the traditional and simplified forms of "failed" are matched. Cancellation is tested
 * first, so a message containing both words reads as cancelled. An empty message gives "支付尚未確認".
 */
private fun unpaidTitle(message: String): String =
    when {
        message.contains("取消") -> "支付已取消"
        message.contains("失敗") || message.contains("失败") -> "支付失敗"
        else -> "支付尚未確認"
    }

/**
 * Draws an 84 dp circle holding a 40 dp icon. Success gets a check mark, with the success brand
 * color faded to 12% alpha behind it. Otherwise it gets a schedule icon, with fixed literal ARGB
 * colors for the background and tint.
 */
@Composable
private fun ResultBadge(success: Boolean) {
    Box(
        modifier =
            Modifier.size(84.dp)
                .clip(CircleShape)
                .background(
                    if (success) {
                        BrandColors.Success.copy(alpha = 0.12f)
                    } else {
                        Color(0xFFFFF4D6)
                    },
                ),
        contentAlignment = Alignment.Center,
    ) {
        // No content description is set because the title text next to the badge already states
        // the outcome.
        Icon(
            imageVector = if (success) Icons.Filled.Check else Icons.Filled.Schedule,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint =
                if (success) {
                    BrandColors.Success
                } else {
                    Color(0xFFD97706)
                },
        )
    }
}
