/*
 * Shows a buyer's saved addresses and an add/edit form on one screen, driven by the uiState of an
 * AddressesViewModel built from the application's checkoutRepository and the incoming
 * selectedAddressId. The composables only read that state and forward every tap, keystroke and
 * back press to the view model. Leaving the screen always reports state.selectedId through
 * onSelect before calling onBack. While showForm is true, the form replaces the list, and both
 * back paths close the form instead of leaving. Toasts, the floating add button and the delete
 * dialog are each shown or hidden from state fields.
 */
package com.syromex.buyer.ui.checkout

import android.widget.Toast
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun AddressesScreen(
    selectedAddressId: String,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    // The cast needs the application class to be BuyerApplication; any other class throws
    // ClassCastException here.
    val app = context.applicationContext as BuyerApplication
    // viewModel() calls the factory only when this owner has no AddressesViewModel yet, so
    // selectedAddressId seeds the state once; a later change to the parameter does not reach an
    // existing instance.
    val viewModel: AddressesViewModel = viewModel(
        factory = AddressesViewModelFactory(app.checkoutRepository, selectedAddressId),
    )
    // state is a delegated property, so each read, including the one inside leave(), returns the
    // latest collected value rather than a snapshot from this composition.
    val state by viewModel.uiState.collectAsState()

    // Reports the current selection before navigating back.
    fun leave() {
        onSelect(state.selectedId)
        onBack()
    }

    // Without this handler, system back would pop the screen without calling onSelect. The branch
    // matches the header's back arrow, so both routes behave the same.
    BackHandler {
        if (state.showForm) viewModel.closeForm() else leave()
    }

    // The effect is keyed on the message text, so it restarts only when that value changes. A null
    // message returns early and shows nothing.
    LaunchedEffect(state.toastMessage) {
        val message = state.toastMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.consumeToast()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // A null editingId on an open form means a new address is being created; any other
            // value means an existing one is being edited.
            PageHeader(
                title = when {
                    !state.showForm -> "我的地址"
                    state.editingId == null -> "新增地址"
                    else -> "編輯地址"
                },
                onBack = {
                    if (state.showForm) viewModel.closeForm() else leave()
                },
            )

            // Branch order decides what wins. The form beats loading, and loading beats errors. An
            // error screen appears only when there are no addresses. For example, an errorMessage
            // with three loaded addresses still shows the list, while an empty list with no error
            // shows the empty prompt.
            when {
                state.showForm -> AddressFormBody(state, viewModel)
                state.isLoading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                    }
                }
                state.errorMessage != null && state.addresses.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // errorMessage is read through the state delegate, so it is not
                        // smart-cast; orEmpty() covers the nullable type even though this branch
                        // already checked it.
                        Text(state.errorMessage.orEmpty(), color = BrandColors.TextSecondary)
                        // Retry calls load again. Whether the error clears depends on the view
                        // model's next state.
                        TextButton(onClick = viewModel::load) { Text("重試") }
                    }
                }
                state.addresses.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = "暫無地址",
                            color = BrandColors.TextPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "請新增收貨地址，方便平台寄送門票",
                            color = BrandColors.TextSecondary,
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(20.dp))
                        GradientButton(
                            text = "新增地址",
                            onClick = viewModel::openCreate,
                            modifier = Modifier.width(160.dp),
                        )
                    }
                }
                else -> {
                    // weight(1f) gives the list only the height left below the header, which makes
                    // verticalScroll scroll inside that space instead of stretching the column.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        // A card counts as selected when its idText equals state.selectedId.
                        // Select, set-default and delete pass only the id, while edit passes the
                        // whole dto so the form can be filled.
                        state.addresses.forEach { dto ->
                            AddressCard(
                                dto = dto,
                                selected = dto.idText == state.selectedId,
                                onSelect = { viewModel.select(dto.idText) },
                                onSetDefault = { viewModel.setDefault(dto.idText) },
                                onEdit = { viewModel.openEdit(dto) },
                                onDelete = { viewModel.askDelete(dto.idText) },
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        // This trailing gap lets the last card scroll above the floating add
                        // button, which overlaps the list's bottom end with 20dp padding.
                        Spacer(Modifier.height(80.dp))
                    }
                }
            }
        }

        // Drawn after the Column inside the Box, so it sits on top of the list. It is hidden while
        // the form is open, so a second create cannot start mid-edit.
        if (!state.showForm) {
            FloatingActionButton(
                onClick = viewModel::openCreate,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(20.dp),
                containerColor = BrandColors.Purple,
                contentColor = Color.White,
            ) {
                Icon(Icons.Default.Add, contentDescription = "新增")
            }
        }

        // The dialog stays up for as long as pendingDeleteId is non-null. Tapping outside and the
        // cancel button both use CancelDeleteAction(viewModel), so the two dismiss paths share one
        // action.
        if (state.pendingDeleteId != null) {
            AlertDialog(
                onDismissRequest = CancelDeleteAction(viewModel),
                title = { Text("刪除地址") },
                text = { Text("確認刪除此地址？") },
                confirmButton = {
                    TextButton(onClick = ConfirmDeleteAction(viewModel)) { Text("刪除") }
                },
                dismissButton = {
                    TextButton(onClick = CancelDeleteAction(viewModel)) { Text("取消") }
                },
            )
        }
    }
}

/**
 * The whole card is clickable to select it, and selection shows as a thicker purple border (1.5dp
 * instead of 1dp light grey). The action buttons inside take their own clicks, so tapping one does
 * not also fire onSelect.
 */
@Composable
private fun AddressCard(
    dto: BuyerAddressDto,
    selected: Boolean,
    onSelect: () -> Unit,
    onSetDefault: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) BrandColors.Purple else Color(0xFFF0ECF6),
                shape = shape,
            )
            .clickable(onClick = onSelect)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank receiverName falls back to a fixed placeholder label, so the header
            // row is never empty.
            Text(
                text = dto.receiverName?.takeIf { it.isNotBlank() } ?: "收件人",
                modifier = Modifier.weight(1f),
                color = BrandColors.TextPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
            // The badge and the set-default button below are mutually exclusive. A default address
            // shows the badge, and any other address offers the button.
            if (dto.isDefaultAddress) {
                Text(
                    text = "默認",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(BrandColors.Success)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // A blank phoneDisplay becomes a dash so the phone row keeps its height. displayLine on
        // the next line is shown as given, with no fallback.
        AddressMetaLine(icon = Icons.Default.Phone, text = dto.phoneDisplay.ifBlank { "—" })
        AddressMetaLine(icon = Icons.Default.LocationOn, text = dto.displayLine)
        // The postal code row is left out entirely when the code is null or blank, rather than
        // showing an empty label.
        if (!dto.postalCode.isNullOrBlank()) {
            AddressMetaLine(icon = Icons.Default.Mail, text = "郵遞區號：${dto.postalCode}")
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            if (!dto.isDefaultAddress) {
                TextButton(onClick = onSetDefault) { Text("設為默認") }
            }
            TextButton(onClick = onEdit) { Text("編輯") }
            TextButton(onClick = onDelete) { Text("刪除") }
        }
    }
}

/**
 * Top alignment keeps the icon beside the first line when the text wraps. The icon's 2dp top
 * padding sits inside its 16dp size.
 */
@Composable
private fun AddressMetaLine(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 2.dp),
            tint = BrandColors.Purple.copy(alpha = 0.7f),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = BrandColors.TextSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The form holds no local state. Every field shows a value from state.form, and every edit goes
 * back through updateForm, so text only changes on screen after the view model emits the new form.
 */
@Composable
private fun AddressFormBody(
    state: AddressesUiState,
    viewModel: AddressesViewModel,
) {
    val form = state.form
    // imePadding comes before verticalScroll, so the scrollable area shrinks above the keyboard
    // and lower fields such as the postal code can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // updateForm takes a transform from the current form to the next one. Each field copies
        // only its own property, so concurrent edits to other fields are kept.
        AddressField("收貨人", form.receiverName) {
            viewModel.updateForm { current -> current.copy(receiverName = it) }
        }
        AddressField(
            label = "電話",
            value = form.receiverPhone,
            keyboardType = KeyboardType.Phone,
        ) { viewModel.updateForm { current -> current.copy(receiverPhone = it) } }
        AddressField("區號", form.countryCode) {
            viewModel.updateForm { current -> current.copy(countryCode = it) }
        }
        AddressField("國家/地區", form.country) {
            viewModel.updateForm { current -> current.copy(country = it) }
        }
        AddressField("省/州", form.province) {
            viewModel.updateForm { current -> current.copy(province = it) }
        }
        AddressField("城市", form.city) {
            viewModel.updateForm { current -> current.copy(city = it) }
        }
        AddressField("區/縣", form.district) {
            viewModel.updateForm { current -> current.copy(district = it) }
        }
        AddressField("詳細地址", form.detailAddress, singleLine = false) {
            viewModel.updateForm { current -> current.copy(detailAddress = it) }
        }
        AddressField("郵遞區號", form.postalCode) {
            viewModel.updateForm { current -> current.copy(postalCode = it) }
        }
        // Tapping the row negates the current isDefault, while the checkbox writes the value it is
        // given. Both paths end in the same field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.updateForm { current -> current.copy(isDefault = !current.isDefault) } }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = form.isDefault,
                onCheckedChange = { viewModel.updateForm { current -> current.copy(isDefault = it) } },
                colors = CheckboxDefaults.colors(checkedColor = BrandColors.Purple),
            )
            Text("設為默認", color = BrandColors.TextPrimary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Disabling the button while saving stops repeat taps from sending the same save twice,
        // and loading shows progress in its place.
        GradientButton(
            text = "保存",
            onClick = viewModel::save,
            enabled = !state.saving,
            loading = state.saving,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * onValueChange comes last so callers can pass it as a trailing lambda. Multi-line fields start at
 * three lines tall, and single-line fields stay at one.
 */
@Composable
private fun AddressField(
    label: String,
    value: String,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        label = { Text(label) },
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = BrandColors.Purple,
            focusedBorderColor = BrandColors.Purple,
            unfocusedBorderColor = Color(0xFFE5E7EB),
            focusedLabelColor = BrandColors.Purple,
        ),
    )
}
