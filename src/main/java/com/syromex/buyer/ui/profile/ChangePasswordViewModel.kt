/*
 * Drives a password-reset form through a single StateFlow. The text setters copy new values into
 * that state. sendCode asks the repository to email a verification code, and submit checks the
 * form locally before asking the repository to reset the password. Both actions run in
 * viewModelScope, set a busy flag around the call, and report results only through the caller's
 * callback.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.ProfileRepository
import com.syromex.buyer.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val profileRepository: ProfileRepository,
    sessionStore: SessionStore
) : ViewModel() {

    /**
     * The email is filled in from the session once, at construction, so later session changes do
     * not reach it; a null email becomes an empty string.
     */
    private val _uiState = MutableStateFlow(
        ChangePasswordUiState(email = sessionStore.current.email.orEmpty())
    )
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value) }
    fun onCodeChange(value: String) = _uiState.update { it.copy(code = value) }
    fun onNewPasswordChange(value: String) = _uiState.update { it.copy(newPassword = value) }
    fun onConfirmPasswordChange(value: String) = _uiState.update { it.copy(confirmPassword = value) }

    /**
     * Whitespace-only input stops here with a message and no network call; otherwise onDone gets a
     * success message, the exception message, or a fixed fallback text.
     */
    fun sendCode(onDone: (String) -> Unit) {
        val email = _uiState.value.email.trim()
        if (email.isEmpty()) {
            onDone("請輸入郵箱")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(sendingCode = true) }
            runCatching { profileRepository.sendResetPasswordCode(email) }
                .onSuccess { onDone("驗證碼已發送") }
                .onFailure { onDone(it.message ?: "發送失敗") }
            // Runs after either outcome, so sendingCode is cleared whether the request succeeded
            // or failed.
            _uiState.update { it.copy(sendingCode = false) }
        }
    }

    fun submit(onDone: (Boolean, String) -> Unit) {
        val state = _uiState.value
        if (state.email.trim().isEmpty()) {
            onDone(false, "請輸入郵箱")
            return
        }
        // Checks run in order and stop at the first failure; for example, a code of " 12 " trims
        // to 2 characters and is rejected before the password rules are checked.
        if (state.code.trim().length < 4) {
            onDone(false, "請輸入驗證碼")
            return
        }
        if (state.newPassword.length < 6) {
            onDone(false, "新密碼至少 6 位")
            return
        }
        if (state.newPassword != state.confirmPassword) {
            onDone(false, "兩次輸入的密碼不一致")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true) }
            runCatching {
                profileRepository.resetPassword(
                    email = state.email,
                    verificationCode = state.code,
                    newPassword = state.newPassword
                )
            }
                .onSuccess {
                    _uiState.update { it.copy(saving = false) }
                    onDone(true, "密碼已更新")
                }
                .onFailure {
                    _uiState.update { it.copy(saving = false) }
                    onDone(false, it.message ?: "修改失敗")
                }
        }
    }
}
