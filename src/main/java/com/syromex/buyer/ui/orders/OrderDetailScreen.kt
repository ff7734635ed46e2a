/*
 * Renders a buyer's order detail page as stateless Compose UI. The order, the current time, the
 * loading flag, sheet and dialog visibility and button enablement all come in as parameters, and
 * every user action goes out through a callback, so the caller owns all state changes. The main
 * column stacks a status banner, ticket card, optional logistics entry, info and amount cards, and
 * then a bottom action bar. A loading scrim, the pay-method sheet and the pickup confirmation
 * dialog are layered over it in the root Box. Resale is offered in the action bar and through the
 * public ResaleActionRow and ResaleDialog, which are driven by the caller's price text and
 * submitting flag.
 */
package com.syromex.buyer.ui.orders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.remote.CheckoutPayMethods
import com.syromex.buyer.data.remote.RemoteImage
import com.syromex.buyer.data.repository.BuyerDeliveryMethod
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Top-level screen that only maps parameters to UI and callbacks. It never changes showPaySheet,
 * showPickupConfirm or loading itself, so each callback must update the caller's state for the
 * screen to change.
 */
@Composable
fun OrderDetailScreen(
  order: BuyerOrderDto,
  nowMillis: Long,
  loading: Boolean,
  continueEnabled: Boolean,
  confirmEnabled: Boolean,
  showPaySheet: Boolean,
  showPickupConfirm: Boolean,
  onBack: () -> Unit,
  onContinuePay: () -> Unit,
  onClosePaySheet: () -> Unit,
  onPayMethod: (String) -> Unit,
  onAskConfirm: () -> Unit,
  onCancelConfirm: () -> Unit,
  onConfirmPickup: () -> Unit,
  onOpenLogistics: () -> Unit,
  onResale: () -> Unit,
) {
  // An open pay sheet takes the first back press, so back closes the sheet instead of leaving the
  // screen. The caller must clear showPaySheet in onClosePaySheet, or every later back press will
  // keep calling onClosePaySheet.
  BackHandler {
    if (showPaySheet) onClosePaySheet() else onBack()
  }
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(BrandColors.SoftBg),
  ) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(onClick = onBack) { Text("←", color = BrandColors.TextPrimary) }
        Text("訂單詳情", color = BrandColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      }
      // weight(1f) gives the scrolling middle section only the height left over after the header
      // and ActionBar. This keeps the action bar pinned at the bottom while long content scrolls
      // above it.
      Column(
        modifier = Modifier
          .weight(1f)
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        StatusBanner(dto = order, nowMillis = nowMillis)
        TicketCard(order)
        // The logistics entry appears only when BuyerOrderDisplay reports shipped tracking, so
        // orders without it show no dead link.
        if (BuyerOrderDisplay.hasShippedTracking(order)) {
          LogisticsEntryCard(onOpenLogistics = onOpenLogistics)
        }
        InfoCard(title = "訂單信息") {
          InfoRow("訂單編號", order.orderNo ?: "—")
          InfoRow("下單時間", BuyerOrderDisplay.createdAtText(order))
          InfoRow("支付方式", BuyerOrderDisplay.payMethodText(order.payMethod))
          // A null or blank delivery method hides the pickup-method row entirely instead of
          // showing an empty label.
          if (!order.deliveryMethod.isNullOrBlank()) {
            InfoRow("取票方式", BuyerDeliveryMethod.displayLabel(order.deliveryMethod))
          }
        }
        AmountCard(order)
        Spacer(Modifier.height(8.dp))
      }
      // The pickup button is wired to onAskConfirm, not onConfirmPickup. Tapping it only asks the
      // caller to show the confirmation dialog, and the irreversible confirm runs only from that
      // dialog's confirm button.
      ActionBar(
        dto = order,
        payEnabled = continueEnabled,
        pickupEnabled = confirmEnabled,
        onContinuePay = onContinuePay,
        onConfirmPickup = onAskConfirm,
        onResale = onResale,
      )
    }
    // Declared after the column inside the Box, so while loading the translucent white layer and
    // spinner are drawn over the whole page.
    if (loading) {
      Box(
        modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
      }
    }
    // Placed after the loading layer, so when both are shown the sheet is drawn on top of the
    // spinner.
    if (showPaySheet) {
      PayMethodSheet(
        onClose = onClosePaySheet,
        onPayMethod = onPayMethod,
      )
    }
    // The confirmation text changes with BuyerOrderDisplay.isElectronic, so electronic and
    // physical tickets get different wording. Dismissing or cancelling both go to onCancelConfirm.
    if (showPickupConfirm) {
      AlertDialog(
        onDismissRequest = onCancelConfirm,
        confirmButton = {
          TextButton(onClick = onConfirmPickup) { Text("確認取票", color = BrandColors.Purple) }
        },
        dismissButton = {
          TextButton(onClick = onCancelConfirm) { Text("取消", color = BrandColors.TextSecondary) }
        },
        title = { Text("確認收到門票？", color = BrandColors.TextPrimary) },
        text = {
          Text(
            if (BuyerOrderDisplay.isElectronic(order)) {
              "請確認您已收到電子票憑證。確認後訂單將標記為已完成，此操作無法撤銷。"
            } else {
              "請確認您已實際收到門票。確認後訂單將標記為已完成，此操作無法撤銷。"
            },
          )
        },
      )
    }
  }
}

/**
 * Rebuilds the countdown from nowMillis on every composition. The countdown only advances when the
 * caller recomposes with a fresh time, and rows whose text comes back null or blank are left out
 * along with their spacers.
 */
@Composable
private fun StatusBanner(dto: BuyerOrderDto, nowMillis: Long) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(18.dp))
      .background(BrandBrushes.Header)
      .padding(18.dp),
  ) {
    Column {
      Text(
        BuyerOrderDisplay.statusText(dto),
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
      )
      val countdown = BuyerOrderDisplay.payCountdownText(dto, nowMillis)
      if (!countdown.isNullOrBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(countdown, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      }
      val desc = BuyerOrderDisplay.statusDesc(dto)
      if (desc.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(desc, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, lineHeight = 18.sp)
      }
    }
  }
}

@Composable
private fun LogisticsEntryCard(onOpenLogistics: () -> Unit) {
  // The whole card is clickable and opens logistics, and the chevron at the end is drawn text
  // only.
  Card(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenLogistics),
    shape = RoundedCornerShape(18.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
  ) {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text("物流信息", color = BrandColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
          "點擊查看物流進度與時間線",
          color = BrandColors.TextSecondary,
          fontSize = 13.sp,
        )
      }
      Text("›", color = BrandColors.TextSecondary, fontSize = 22.sp)
    }
  }
}

/**
 * Shows the order's cover image, or a faded ticket icon when BuyerOrderDisplay.coverUrl returns
 * null or blank, then the title, seat area, quantity and unit price.
 */
@Composable
private fun TicketCard(dto: BuyerOrderDto) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(18.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
  ) {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Box(
        modifier = Modifier
          .size(84.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(BrandColors.SoftBg),
        contentAlignment = Alignment.Center,
      ) {
        val url = BuyerOrderDisplay.coverUrl(dto)
        if (!url.isNullOrBlank()) {
          AsyncImage(
            model = RemoteImage.request(LocalContext.current, url),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
          )
        } else {
          Icon(
            Icons.Default.ConfirmationNumber,
            contentDescription = null,
            tint = BrandColors.Purple.copy(alpha = 0.4f),
          )
        }
      }
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f)) {
        Text(
          BuyerOrderDisplay.title(dto),
          color = BrandColors.TextPrimary,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // The trimmed seat-category name is preferred. When it is missing or blank it falls back
        // to seatName and then to "—". For example, a category name of "  " trims to "", which is
        // blank, so seatName is shown.
        InfoRow(
          "座位區域",
          dto.seatCategory?.name?.trim().orEmpty().ifBlank { dto.seatName ?: "—" },
        )
        // The displayed quantity is never below 1. A converted value of 0 or -2 both render as "1
        // 張".
        InfoRow(
          "購買數量",
          "${BuyerOrderDisplay.asInt(dto.quantity).coerceAtLeast(1)} 張",
        )
        InfoRow("單價", TicketInventoryDisplay.moneyHkd(BuyerOrderDisplay.asDouble(dto.seatPrice)))
      }
    }
  }
}

/**
 * Shared white rounded card with a title, used by the order-info and amount sections. The content
 * lambda supplies the rows.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(18.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
  ) {
    Column(modifier = Modifier.padding(16.dp)) {
      Text(title, color = BrandColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
      Spacer(Modifier.height(10.dp))
      content()
    }
  }
}

/**
 * A refunded amount above 0 adds a negative refund row and switches the label of the bold final
 * row. The bold value comes from BuyerOrderDisplay.money and is not computed here. For example,
 * with total 500 and refund 100 the card shows 500 and -100, and the final row shows whatever
 * money(dto) returns.
 */
@Composable
private fun AmountCard(dto: BuyerOrderDto) {
  val refunded = BuyerOrderDisplay.asDouble(dto.refundedAmount)
  InfoCard(title = "金額") {
    InfoRow("訂單金額", TicketInventoryDisplay.moneyHkd(BuyerOrderDisplay.asDouble(dto.totalPrice)))
    if (refunded > 0) {
      InfoRow("已退款", "-${TicketInventoryDisplay.moneyHkd(refunded)}", valueColor = BrandColors.Pink)
    }
    Spacer(Modifier.height(6.dp))
    InfoRow(
      if (refunded > 0) "扣除退款後實付" else "實付金額",
      BuyerOrderDisplay.money(dto),
      bold = true,
    )
  }
}

/**
 * Label on the left and value on the right via SpaceBetween, with a 12dp spacer keeping a minimum
 * gap. bold raises the label to 14sp and the value to 16sp for total rows.
 */
@Composable
private fun InfoRow(
  label: String,
  value: String,
  valueColor: Color = BrandColors.TextPrimary,
  bold: Boolean = false,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    Text(
      label,
      color = BrandColors.TextSecondary,
      fontSize = if (bold) 14.sp else 13.sp,
      fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
    )
    Spacer(Modifier.width(12.dp))
    Text(
      value,
      color = valueColor,
      fontSize = if (bold) 16.sp else 13.sp,
      fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
    )
  }
}

/**
 * Public row for resale in list-style contexts. It emits nothing when the order is not resellable
 * and has no recognised resale status. A resale button takes priority over a status label.
 */
@Composable
fun ResaleActionRow(order: BuyerOrderDto, onResale: () -> Unit) {
  val resaleStatus = resaleStatusLabel(order)
  // canResell is nullable and compared with true, so null counts as not resellable.
  if (order.canResell != true && resaleStatus == null) return
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (order.canResell == true) {
      Text(
        text = "立即轉售",
        modifier = Modifier
          .clip(RoundedCornerShape(20.dp))
          .background(BrandColors.Purple)
          .clickable(onClick = onResale)
          .padding(horizontal = 14.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    } else if (resaleStatus != null) {
      Text(
        text = resaleStatus,
        color = BrandColors.Purple,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}

/**
 * Stateless resale dialog. The price is the caller's raw text, passed straight back through
 * onPriceChange with no parsing here. While submitting is true, outside taps and back are ignored
 * and both buttons are disabled.
 */
@Composable
fun ResaleDialog(
  order: BuyerOrderDto,
  price: String,
  submitting: Boolean,
  onPriceChange: (String) -> Unit,
  onDismiss: () -> Unit,
  onSubmit: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = { if (!submitting) onDismiss() },
    title = { Text("信息確認", color = BrandColors.TextPrimary) },
    confirmButton = {
      TextButton(onClick = onSubmit, enabled = !submitting) {
        ResaleDialogButtonLabel(submitting)
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, enabled = !submitting) {
        Text("取消", color = BrandColors.TextSecondary)
      }
    },
    text = {
      Column {
        Text(
          order.orderNo ?: "—",
          color = BrandColors.TextPrimary,
          fontWeight = FontWeight.SemiBold,
        )
        // The raw quantity is shown, or "—" when it is null, without the coerce-to-one rule that
        // TicketCard uses.
        Text(
          "${order.quantity ?: "—"} 張 · 整單",
          color = BrandColors.TextSecondary,
          fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("每張售價", color = BrandColors.TextPrimary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // The decimal keyboard only affects which keys are offered. Any pasted text still reaches
        // onPriceChange, so validation belongs to the caller.
        OutlinedTextField(
          value = price,
          onValueChange = onPriceChange,
          singleLine = true,
          prefix = { Text("HK$") },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          shape = RoundedCornerShape(12.dp),
          colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BrandColors.Purple,
            cursorColor = BrandColors.Purple,
          ),
        )
        Spacer(Modifier.height(10.dp))
        Text("場次、區域、座位和張數已鎖定，只能改售價", color = BrandColors.TextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Text("平台不保證一定能賣出，門票仍由平台處理", color = BrandColors.TextSecondary, fontSize = 12.sp)
      }
    },
  )
}

/**
 * Maps three known resale status strings to labels. Any other value, including null, yields null,
 * which both ResaleActionRow and ActionBar read as having no status to show.
 */
private fun resaleStatusLabel(dto: BuyerOrderDto): String? =
  when (dto.resaleStatus) {
    "listed" -> "已轉售上架"
    "sold" -> "轉售已售出"
    "pending_review" -> "轉售審核中"
    else -> null
  }

/**
 * Returns without drawing anything when there is nothing to pay, confirm or resell, so the
 * weighted content above takes the full height. Spacers are added only between sections that are
 * actually shown.
 */
@Composable
private fun ActionBar(
  dto: BuyerOrderDto,
  payEnabled: Boolean,
  pickupEnabled: Boolean,
  onContinuePay: () -> Unit,
  onConfirmPickup: () -> Unit,
  onResale: () -> Unit,
) {
  // Visibility of each button comes from the order itself. payEnabled and pickupEnabled only
  // enable or disable a button that is already shown.
  val showPay = BuyerOrderDisplay.canContinuePay(dto)
  val showPickup = BuyerOrderDisplay.canConfirmPickup(dto)
  val showResale = dto.canResell == true || resaleStatusLabel(dto) != null
  if (!showPay && !showPickup && !showResale) return
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(Color.White)
      .padding(horizontal = 16.dp, vertical = 12.dp),
  ) {
    if (showPay) {
      GradientButton(text = "繼續支付", onClick = onContinuePay, enabled = payEnabled, minHeight = 48.dp)
    }
    if (showPickup) {
      if (showPay) Spacer(Modifier.height(8.dp))
      GradientButton(
        text = BuyerOrderDisplay.confirmButtonLabel(dto),
        onClick = onConfirmPickup,
        enabled = pickupEnabled,
        minHeight = 48.dp,
      )
    }
    // When showResale is true and canResell is not true, resaleStatusLabel must be non-null, so
    // the orEmpty fallback in the else branch does not produce empty text for a shown status.
    if (showResale) {
      if (showPay || showPickup) Spacer(Modifier.height(8.dp))
      if (dto.canResell == true) {
        // This resale button has no enabled flag, so it stays tappable even while payment or
        // pickup buttons are disabled.
        GradientButton(text = "立即轉售", onClick = onResale, minHeight = 48.dp)
      } else {
        Text(
          text = resaleStatusLabel(dto).orEmpty(),
          modifier = Modifier.align(Alignment.End),
          color = BrandColors.Purple,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}

/**
 * Bottom sheet drawn as a full-screen dim layer. Tapping the dim area or Cancel calls onClose.
 * Choosing a method calls onPayMethod with that method's value and does not close the sheet; the
 * caller decides whether to hide it.
 */
@Composable
private fun PayMethodSheet(
  onClose: () -> Unit,
  onPayMethod: (String) -> Unit,
) {
  Box(
    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onClose),
    contentAlignment = Alignment.BottomCenter,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
        .background(Color.White)
        .clickable(enabled = false) { }
        .navigationBarsPadding()
        .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
      Text("選擇支付方式", color = BrandColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(14.dp))
      // One bordered row per entry of CheckoutPayMethods.all, in that list's order. Each icon is
      // loaded from its URL with a crossfade and uses the method name as its content description.
      CheckoutPayMethods.all.forEach { pm ->
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFFE8E2F3), RoundedCornerShape(14.dp))
            .clickable { onPayMethod(pm.value) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(pm.iconUrl).crossfade(true).build(),
            contentDescription = pm.name,
            modifier = Modifier.size(28.dp).clip(CircleShape),
            contentScale = ContentScale.Fit,
          )
          Spacer(Modifier.width(12.dp))
          Text(pm.name, color = BrandColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
      }
      Spacer(Modifier.height(8.dp))
      TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterHorizontally)) {
        Text("取消", color = BrandColors.TextSecondary)
      }
    }
  }
}
