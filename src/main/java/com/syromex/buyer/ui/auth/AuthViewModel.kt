/*
 * Keeps the login and registration form in one StateFlow and turns user edits and button presses
 * into repository calls. Each update setter copies one field into the state and clears any error.
 * sendRegisterCode and submit first check a snapshot of the state locally, then write the base URL
 * field to the session store, then run the repository call in viewModelScope and fold the result
 * back into the busy flags and messages. A successful code send starts a 60-second countdown that
 * blocks further sends until it reaches zero.
 */
package com.syromex.buyer.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syromex.buyer.data.repository.AuthRepository
import com.syromex.buyer.data.session.SessionStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore
) : ViewModel() {
    /**
     * Seeded from the stored base URL, so the field starts with whatever was last persisted.
     */
    private val _uiState = MutableStateFlow(
        AuthUiState(
            apiBaseUrl = sessionStore.apiBaseUrl
        )
    )
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()
    /**
     * Kept so that a new countdown cancels the previous one, rather than two loops writing the
     * seconds at once.
     */
    private var countdownJob: Job? = null

    fun switchMode(mode: AuthMode) {
        // Clears both messages so that feedback from the other mode does not carry over.
        _uiState.update { it.copy(mode = mode, errorMessage = null, successMessage = null) }
    }

    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, errorMessage = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun updateConfirmPassword(value: String) {
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null) }
    }

    fun updateNickname(value: String) {
        _uiState.update { it.copy(nickname = value, errorMessage = null) }
    }

    fun updateVerificationCode(value: String) {
        _uiState.update { it.copy(verificationCode = value, errorMessage = null) }
    }

    fun updateApiBaseUrl(value: String) {
        _uiState.update { it.copy(apiBaseUrl = value, errorMessage = null) }
    }

    fun sendRegisterCode() {
        val state = _uiState.value
        val emailError = validateEmail(state.email)
        if (emailError != null) {
            _uiState.update { it.copy(errorMessage = emailError) }
            return
        }
        // No resend while the countdown runs or a send is in flight. This check comes after email
        // validation, so a bad address still shows its error.
        if (state.codeCountdownSeconds > 0 || state.isSendingCode) {
            return
        }

        // Stored before the coroutine starts, so it is kept even if the send later fails.
        persistApiBaseUrl()
        viewModelScope.launch {
            _uiState.update { it.copy(isSendingCode = true, errorMessage = null, successMessage = null) }
            // runCatching routes any thrown exception to onFailure. A null exception message falls
            // back to a fixed text.
            runCatching {
                authRepository.sendRegisterCode(state.email)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        successMessage = "驗證碼已發送到郵箱，請查收"
                    )
                }
                startCountdown()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSendingCode = false,
                        errorMessage = error.message ?: "驗證碼發送失敗"
                    )
                }
            }
        }
    }

    fun submit(onSuccess: () -> Unit) {
        // This snapshot is what gets validated and sent, so edits made while the request runs are
        // not used.
        val state = _uiState.value
        val validationError = if (state.mode == AuthMode.LOGIN) {
            validateLogin(state)
        } else {
            validateRegister(state)
        }
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }

        persistApiBaseUrl()
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null, successMessage = null) }
            runCatching {
                if (state.mode == AuthMode.LOGIN) {
                    authRepository.login(state.email, state.password)
                } else {
                    authRepository.register(
                        email = state.email,
                        password = state.password,
                        verificationCode = state.verificationCode,
                        nickname = state.nickname
                    )
                }
            }.onSuccess {
                _uiState.update { it.copy(isSubmitting = false) }
                // Runs only on success, after isSubmitting is cleared; on failure the caller is
                // not notified except through errorMessage.
                onSuccess()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        errorMessage = error.message ?: "操作失敗"
                    )
                }
            }
        }
    }

    private fun persistApiBaseUrl() {
        val state = _uiState.value
        sessionStore.apiBaseUrl = state.apiBaseUrl
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Counts 60, 59, … 0. At 0 it writes the value and exits before another delay, so it
            // runs about 60 s and ends at 0, which lets sendRegisterCode send again.
            for (second in 60 downTo 0) {
                _uiState.update { it.copy(codeCountdownSeconds = second) }
                if (second == 0) break
                delay(1000L)
            }
        }
    }

    private fun validateLogin(state: AuthUiState): String? {
        validateEmail(state.email)?.let { return it }
        return validatePassword(state.password)
    }

    private fun validateRegister(state: AuthUiState): String? {
        validateEmail(state.email)?.let { return it }
        validatePassword(state.password)?.let { return it }
        // Compared untrimmed, so a trailing space in only one of the two fields fails.
        if (state.confirmPassword != state.password) {
            return "兩次輸入的密碼不一致"
        }
        // Length is taken after trimming: " 1234 " passes with length 4, while "123" and an
        // 11-character code fail.
        if (state.verificationCode.trim().length !in 4..10) {
            return "請輸入郵箱驗證碼"
        }
        return null
    }

    private fun validateEmail(email: String): String? {
        // Trimmed only for the check; the untrimmed email is what gets sent to the repository.
        val cleaned = email.trim()
        if (cleaned.isEmpty()) {
            return "請輸入電郵"
        }
        if (!EMAIL_REGEX.matches(cleaned)) {
            return "電郵格式不正確"
        }
        return null
    }

    private fun validatePassword(password: String): String? {
        if (!PASSWORD_REGEX.matches(password)) {
            return "密碼須為 8-16 位，且同時包含字母和數字"
        }
        return null
    }

    companion object {
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
        /**
         * 8–16 characters, ASCII letters and digits only, and the lookaheads require at least one
         * of each. "abcd1234" passes; "abcdefgh" or any symbol fails.
         */
        private val PASSWORD_REGEX = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,16}$")
    }
}
