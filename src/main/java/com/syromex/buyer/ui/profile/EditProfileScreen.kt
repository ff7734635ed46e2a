/*
 * Renders a profile editing form backed by a view model built from the application's profile
 * repository and session store. While the view model reports loading, a centered spinner replaces
 * the form. After that, the form shows the nickname, a disabled e-mail field, a phone code
 * dropdown and a phone number field. Nickname, phone code and phone number edits go to the view
 * model, and the form redraws from the uiState it emits. Saving shows a toast with the view
 * model's message and leaves the screen only when the save succeeds.
 */
package com.syromex.buyer.ui.profile

import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast assumes the app's Application class is BuyerApplication; any other class would
    // throw ClassCastException here.
    val container = context.applicationContext as BuyerApplication
    // The view model is scoped to the current owner, so the factory only builds a new one when
    // none exists yet; the form state survives recompositions.
    val viewModel: EditProfileViewModel = viewModel(
        factory = EditProfileViewModelFactory(container.profileRepository, container.sessionStore)
    )
    // Each new value from uiState triggers a recomposition of this screen.
    val state by viewModel.uiState.collectAsState()
    // The system back gesture calls the same onBack as the header's back arrow.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(BrandColors.SoftBg)) {
        PageHeader(title = "編輯資料", onBack = onBack)
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
            }
        } else {
            // imePadding comes before verticalScroll, so the scrollable area shrinks above the
            // keyboard and the lower fields can still be scrolled into view.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = state.nickname,
                    onValueChange = viewModel::onNicknameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("暱稱") },
                )
                // The e-mail is shown but cannot be edited here.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = false,
                    label = { Text("Email") },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PhoneCodeDropdown(
                        selected = state.phoneCode,
                        onSelect = viewModel::onPhoneCodeChange,
                        modifier = Modifier.width(168.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the number field whatever row width remains after the 168dp
                    // dropdown and the 8dp spacer.
                    OutlinedTextField(
                        value = state.phoneNumber,
                        onValueChange = viewModel::onPhoneNumberChange,
                        modifier = Modifier.weight(1f),
                        label = { Text("手機號碼") },
                    )
                }
                // When errorMessage is null, no error line is drawn.
                state.errorMessage?.let {
                    Text(it, color = BrandColors.Danger)
                }
                Spacer(Modifier.height(8.dp))
                // The button is disabled while a save is running, so repeated taps cannot start a
                // second save.
                GradientButton(
                    text = if (state.saving) "儲存中..." else "儲存",
                    enabled = !state.saving,
                    loading = state.saving,
                    onClick = {
                        viewModel.save { ok, message ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            // The toast appears on both outcomes, but on failure the screen stays
                            // open so the user can correct the input.
                            if (ok) onBack()
                        }
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhoneCodeDropdown(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open/closed flag lives only in this composition; it is not kept across configuration
    // changes.
    val expanded = remember { mutableStateOf(false) }
    // A selected code missing from the preset list is put in front so it can still be shown.
    val options = if (PhoneCodes.all.any { it.value == selected }) {
        PhoneCodes.all
    } else {
        // For example, a selected value "X" that is not in the list yields an extra first entry
        // whose label and value are both "X".
        listOf(PhoneCodeOption(selected, selected)) + PhoneCodes.all
    }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = modifier,
    ) {
        // readOnly blocks typing, so codes can only be chosen from the menu; menuAnchor positions
        // the menu against this field.
        OutlinedTextField(
            value = PhoneCodes.labelOf(selected),
            onValueChange = { },
            readOnly = true,
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            label = { Text("國碼") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        )
        // Dismissing the menu by tapping outside closes it without calling onSelect.
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // A pick reports the value and then collapses the menu; the field only changes once
            // the caller passes the new value back as selected.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        onSelect(option.value)
                        expanded.value = false
                    },
                )
            }
        }
    }
}
