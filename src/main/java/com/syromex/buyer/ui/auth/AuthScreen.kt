/*
 * Draws a login and registration form whose contents all come from AuthViewModel's uiState. Each
 * edit and tap is sent back to the view model through its update, switchMode, sendRegisterCode and
 * submit methods, and the screen redraws from the next state. The view model is built from the
 * application's authRepository and sessionStore. Both the system back gesture and the arrow button
 * call onClose. onSuccess is never called here directly; it is handed to submit. The private
 * AuthModeChip and AuthTextField keep the repeated buttons and fields consistent.
 */
package com.syromex.buyer.ui.auth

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.AppLogo
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun AuthScreen(
    application: BuyerApplication,
    onClose: () -> Unit,
    onSuccess: () -> Unit
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when one
    // exists. The factory is used only to create the first instance, so the form state survives
    // recomposition.
    val viewModel: AuthViewModel = viewModel(
        factory = AuthViewModelFactory(application.authRepository, application.sessionStore)
    )
    // Each new uiState value triggers recomposition, and every state.* read below comes from that
    // single value.
    val state by viewModel.uiState.collectAsState()
    // System back is intercepted and routed to onClose, so it behaves the same as the arrow button
    // and does not fall through to default back handling.
    BackHandler(onBack = onClose)
    // imePadding on the outer column shrinks the area when the keyboard opens. The inner column
    // scrolls, so the lower fields and the submit button can still be reached.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg)
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(BrandBrushes.Header)
                .belowStatusBar(10)
                .padding(start = 18.dp, end = 18.dp, bottom = 16.dp)
        ) {
            AppLogo(size = 32.dp)
        }
        // Padding comes after verticalScroll, so the inner spacing scrolls with the content
        // instead of framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(top = 8.dp, bottom = 18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = BrandColors.Purple)
                }
                // Only LOGIN shows the login title. Any other mode shows the registration title.
                Text(
                    text = if (state.mode == AuthMode.LOGIN) "登入" else "註冊",
                    color = BrandColors.TextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "使用 Stagepass 帳號登入後即可查看訂單與通知。",
                color = BrandColors.TextSecondary,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(18.dp))
            // Both chips take weight 1f, so they split the row evenly after the 8dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AuthModeChip(
                    label = "登入",
                    selected = state.mode == AuthMode.LOGIN,
                    onClick = { viewModel.switchMode(AuthMode.LOGIN) },
                    modifier = Modifier.weight(1f)
                )
                AuthModeChip(
                    label = "註冊",
                    selected = state.mode == AuthMode.REGISTER,
                    onClick = { viewModel.switchMode(AuthMode.REGISTER) },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(18.dp))
            AuthTextField(
                value = state.email,
                onValueChange = viewModel::updateEmail,
                label = "電郵"
            )
            Spacer(Modifier.height(12.dp))
            AuthTextField(
                value = state.password,
                onValueChange = viewModel::updatePassword,
                label = "密碼",
                isPassword = true
            )
            // These fields are composed only in REGISTER mode. In LOGIN mode they are absent from
            // the UI, but their values are still read from and written to the view model's state.
            if (state.mode == AuthMode.REGISTER) {
                Spacer(Modifier.height(12.dp))
                AuthTextField(
                    value = state.confirmPassword,
                    onValueChange = viewModel::updateConfirmPassword,
                    label = "確認密碼",
                    isPassword = true
                )
                Spacer(Modifier.height(12.dp))
                AuthTextField(
                    value = state.nickname,
                    onValueChange = viewModel::updateNickname,
                    label = "暱稱（選填）"
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AuthTextField(
                        value = state.verificationCode,
                        onValueChange = viewModel::updateVerificationCode,
                        label = "郵箱驗證碼",
                        modifier = Modifier.weight(1f)
                    )
                    // The button is enabled only when no send is in flight and the countdown is
                    // exactly 0. For example, with codeCountdownSeconds = 45 it is disabled and
                    // shows "45s". When the countdown reaches 0 it shows the send label again.
                    OutlinedButton(
                        onClick = viewModel::sendRegisterCode,
                        enabled = !state.isSendingCode && state.codeCountdownSeconds == 0,
                        modifier = Modifier.height(56.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // While a code is being sent, the spinner replaces the label entirely, so
                        // the countdown text is not shown at the same time.
                        if (state.isSendingCode) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = BrandColors.Purple
                            )
                        } else {
                            Text(
                                text = if (state.codeCountdownSeconds > 0) "${state.codeCountdownSeconds}s" else "發送驗證碼",
                                color = BrandColors.Purple
                            )
                        }
                    }
                }
            }
            // Error and success are independent. If both are set, both lines show, with the error
            // first.
            state.errorMessage?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = BrandColors.Danger, fontSize = 13.sp)
            }
            state.successMessage?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = BrandColors.Purple, fontSize = 13.sp)
            }
            Spacer(Modifier.height(18.dp))
            // Disabling the button while isSubmitting blocks repeated taps from starting a second
            // submit. isProcessing lets GradientButton show progress for the same flag.
            GradientButton(
                text = if (state.mode == AuthMode.LOGIN) "登入" else "註冊並登入",
                onClick = { viewModel.submit(onSuccess) },
                enabled = !state.isSubmitting,
                isProcessing = state.isSubmitting
            )
        }
    }
}

/**
 * A full Button used as a segmented toggle. Selected means purple fill with white text, and
 * unselected swaps the two colors. It holds no selection state of its own; the caller decides what
 * selected means.
 */
@Composable
private fun AuthModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) BrandColors.Purple else Color.White,
            contentColor = if (selected) Color.White else BrandColors.Purple
        )
    ) {
        Text(label)
    }
}

/**
 * A single-line outlined field with white fill and purple accents. The default modifier is
 * fillMaxWidth, but any modifier a caller passes replaces it entirely. The verification-code field
 * passes weight(1f), so it shares its row with the send button instead of filling the width.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    isPassword: Boolean = false
) {
    // Visibility is remembered per field instance and lives outside the view model. It starts
    // hidden and resets whenever the field leaves composition, for example when the confirm field
    // disappears on switching to LOGIN.
    var passwordVisible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword && !passwordVisible) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        trailingIcon = if (isPassword) {
            {
                // Tapping flips only this field's local flag. The icon and its description show
                // the current state: open eye while the text is visible, crossed eye while masked.
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        imageVector = if (passwordVisible) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                        contentDescription = if (passwordVisible) "密碼已顯示" else "密碼已隱藏",
                        tint = BrandColors.Purple
                    )
                }
            }
        } else null,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = BrandColors.Purple,
            focusedBorderColor = BrandColors.Pink,
            unfocusedBorderColor = Color.Transparent,
            focusedLabelColor = BrandColors.Purple
        )
    )
}
