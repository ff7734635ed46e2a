/*
 * Builds one entry of the face-to-face order list. It takes the order at index and checks whether
 * that order is the one being confirmed. It then gives FaceToFaceCard two callbacks: one copies a
 * pickup code to the clipboard, and the other asks the view model to confirm receipt and toasts
 * the message reported back.
 */
package com.syromex.buyer.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.syromex.buyer.data.remote.FaceToFaceOrderDto

@Composable
internal fun LazyItemScope.FaceToFaceItemContent(
    items: List<FaceToFaceOrderDto>,
    index: Int,
    context: Context,
    viewModel: FaceToFaceViewModel,
    uiState: State<FaceToFaceUiState>,
) {
    val order = items[index]
    // Only the order whose idText equals confirmingId shows the confirming label; a null
    // confirmingId matches no order.
    val confirming = uiState.value.confirmingId == order.idText
    // 複製取票碼到剪貼簿
    val copyToClipboard: (String) -> Unit = { code ->
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("pickup", code))
        Toast.makeText(context, "取票碼已複製", Toast.LENGTH_SHORT).show()
    }
    val confirmReceipt: () -> Unit = {
        viewModel.confirmReceipt(order.idText) { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    FaceToFaceCard(
        dto = order,
        confirming = confirming,
        onCopy = copyToClipboard,
        onConfirm = confirmReceipt,
    )
}
