/*
 * Holds the profile edit screen's state: loading and saving flags, an error, and form fields.
 */
package com.syromex.buyer.ui.profile

data class EditProfileUiState(
  val isLoading: Boolean = true,
  val saving: Boolean = false,
  val errorMessage: String? = null,
  val email: String = "",
  val nickname: String = "",
  val phoneCode: String = "+852",
  val phoneNumber: String = "",
)
