/*
 * Backs the profile edit screen. It loads the profile on creation and exposes the form as a
 * StateFlow. It sends edits back through ProfileRepository. load fills email and nickname from the
 * repository result, and falls back to the session per field, or fully on failure. It also splits
 * the stored phone into a dialing code and digits. The field setters only change state. save reads
 * a snapshot and reports its outcome through a callback, not through the flow.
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

class EditProfileViewModel(
  private val profileRepository: ProfileRepository,
  private val sessionStore: SessionStore,
) : ViewModel() {
  private val _uiState = MutableStateFlow(EditProfileUiState())
  val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

  init { load() }

  fun onNicknameChange(value: String) = _uiState.update { it.copy(nickname = value) }
  fun onPhoneCodeChange(value: String) = _uiState.update { it.copy(phoneCode = value) }
  fun onPhoneNumberChange(value: String) = _uiState.update {
    // Drops every non-digit, so "9123-4567" is stored as "91234567". The dialing code is not
    // filtered.
    it.copy(phoneNumber = value.filter { char -> char.isDigit() })
  }

  fun load() {
    viewModelScope.launch {
      // Clears any earlier error so that a repeated load does not show a stale message while it
      // runs.
      _uiState.update { it.copy(isLoading = true, errorMessage = null) }
      runCatching { profileRepository.loadProfile() }
        .onSuccess { detail ->
          val phone = splitPhone(detail.fullPhone ?: detail.phone, detail.countryCode)
          _uiState.update {
            it.copy(
              isLoading = false,
              email = detail.email ?: sessionStore.current.email.orEmpty(),
              nickname = detail.nickname ?: sessionStore.current.nickname.orEmpty(),
              phoneCode = phone.first,
              phoneNumber = phone.second,
            )
          }
        }
        .onFailure { error ->
          _uiState.update {
            // On failure the phone fields keep whatever they already held.
            it.copy(
              isLoading = false,
              email = sessionStore.current.email.orEmpty(),
              nickname = sessionStore.current.nickname.orEmpty(),
              errorMessage = error.message,
            )
          }
        }
    }
  }

  fun save(onDone: (Boolean, String) -> Unit) {
    // Edits made after save is called are not sent, because the state is read before the coroutine
    // starts.
    val state = _uiState.value
    // A blank or whitespace-only nickname is rejected at once, with no launch. A valid nickname is
    // still sent untrimmed.
    if (state.nickname.trim().isEmpty()) {
      onDone(false, "請輸入暱稱")
      return
    }
    viewModelScope.launch {
      _uiState.update { it.copy(saving = true) }
      runCatching {
        profileRepository.updateProfile(state.nickname, state.phoneCode, state.phoneNumber)
      }.onSuccess {
        _uiState.update { it.copy(saving = false) }
        onDone(true, "已儲存")
      }.onFailure { error ->
        _uiState.update { it.copy(saving = false) }
        onDone(false, error.message ?: "儲存失敗")
      }
    }
  }

  // Splits a full phone number into its dialing code and local digits.
  private fun splitPhone(rawPhone: String?, countryCode: String?): Pair<String, String> {
    val raw = (rawPhone ?: "").replace(" ", "")
    val codes = PhoneCodes.prefixes
    if (raw.startsWith("+")) {
      // The first prefix in list order wins, and at least one character must follow it.
      // "+85291234567" becomes ("+852", "91234567").
      val selectedCode = codes.firstOrNull { raw.startsWith(it) && raw.length > it.length }
      if (selectedCode != null) {
        return selectedCode to raw.removePrefix(selectedCode)
      }
    }

    // With no country code, "+852" is used, so raw "91234567" gives ("+852", "91234567").
    val normalizedCode = (countryCode?.trim()).orEmpty().ifBlank { "+852" }.let {
      if (it.startsWith("+")) it else "+$it"
    }
    val digitsOnly = raw.removePrefix(normalizedCode).filter { it.isDigit() }
    return normalizedCode to digitsOnly
  }
}
