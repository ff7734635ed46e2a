package com.syromex.buyer.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as BuyerApplication
    val viewModel: ChangePasswordViewModel = viewModel(
        factory = ChangePasswordViewModelFactory(app.profileRepository, app.sessionStore),
    )
    val state by viewModel.uiState.collectAsState()
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(BrandColors.SoftBg)) {
        PageHeader(title = "修改密碼", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = state.email,
                onValueChange = viewModel::onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("郵箱") },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.code,
                    onValueChange = viewModel::onCodeChange,
                    modifier = Modifier.weight(1f),
                    label = { Text("驗證碼") },
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = {
                        viewModel.sendCode { message ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = !state.sendingCode,
                    modifier = Modifier.height(56.dp),
                ) {
                    Text(if (state.sendingCode) "發送中..." else "發送驗證碼", color = BrandColors.Purple)
                }
            }
            OutlinedTextField(
                value = state.newPassword,
                onValueChange = viewModel::onNewPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密碼") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                value = state.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("確認新密碼") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(8.dp))
            GradientButton(
                text = "確認修改",
                enabled = !state.saving,
                loading = state.saving,
                onClick = {
                    viewModel.submit { ok, message ->
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        if (ok) onBack()
                    }
                },
            )
        }
    }
}
