/*
 * Lets the user close their account after typing their login password and confirming in a dialog.
 * Three pieces of remembered state drive the screen: the password text, a busy flag, and whether
 * the dialog is open. Confirming sets busy, then calls the auth repository's closeAccount in a
 * coroutine. Success shows a toast and navigates back. Failure clears busy and shows the error
 * message.
 */
package com.syromex.buyer.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors
import kotlinx.coroutines.launch

@Composable
fun CloseAccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a BuyerApplication.
    val app = context.applicationContext as BuyerApplication
    val scope = rememberCoroutineScope()

    var password by remember { mutableStateOf("") }
    // True from the moment the dialog is confirmed until closeAccount fails. It locks back
    // navigation and the password field so the pending request cannot be abandoned or edited.
    var busy by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }

    // System back is ignored while busy. The header's back arrow below applies the same check, so
    // both exits stay consistent.
    BackHandler(enabled = !busy, onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        PageHeader(title = "註銷賬號", onBack = { if (!busy) onBack() })

        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "註銷後無法再登入。暱稱、郵箱、電話、收貨地址、銀行卡和聊天記錄會被清除。",
                color = BrandColors.TextPrimary,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            Text(
                "已完成、已取消或已退款的訂單和付款記錄會保留，用於售後和財務核對。仍有進行中的訂單，或錢包仍有餘額、凍結金額時，不能註銷。",
                color = BrandColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("登入密碼") },
                visualTransformation = PasswordVisualTransformation(),
            )

            // While the request runs, the spinner replaces the button, so a second closeAccount
            // call cannot be started.
            if (busy) {
                CircularProgressIndicator(
                    color = BrandColors.Purple,
                    strokeWidth = 3.dp,
                )
            } else {
                // The button only opens the dialog and never calls the repository. It stays
                // disabled for blank input, so a password of three spaces keeps it off, but a
                // non-blank password is sent untrimmed.
                GradientButton(
                    text = "確認註銷",
                    onClick = { confirmOpen = true },
                    enabled = password.isNotBlank(),
                )
            }
        }
    }

    // Dismissing by tapping outside or by cancel only closes the dialog and leaves the typed
    // password in place.
    if (confirmOpen) {
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            title = { Text("確認註銷這個賬號？") },
            text = { Text("此操作無法在 App 內恢復。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmOpen = false
                        busy = true
                        scope.launch {
                            // The password is the value current when confirm was tapped. Any
                            // exception thrown by closeAccount is turned into a Result rather than
                            // crashing the coroutine.
                            runCatching { app.authRepository.closeAccount(password) }
                                .onSuccess {
                                    Toast.makeText(context, "賬戶已註銷", Toast.LENGTH_SHORT).show()
                                    // Busy is never reset on success, so the field and back
                                    // handling stay locked until onBack leaves the screen.
                                    onBack()
                                }
                                .onFailure {
                                    // Busy is cleared before the toast, so the user can correct
                                    // the password and try again. An exception with no message
                                    // falls back to a generic failure text.
                                    busy = false
                                    Toast.makeText(context, it.message ?: "註銷失敗", Toast.LENGTH_SHORT).show()
                                }
                        }
                    },
                ) { Text("註銷", color = BrandColors.Danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmOpen = false }) { Text("取消") }
            },
        )
    }
}
