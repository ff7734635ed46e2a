/*
 * Shows the buyer's list of withdrawal bank cards and a form for adding or editing one, driven by
 * the uiState of a BankCardsViewModel. BankCardsScreen picks one of four views from that state:
 * the form, a loading spinner, an error with retry, or the list. Every user action goes to a view
 * model method. A back press first closes an open form and only leaves the screen when no form is
 * showing. BankCardItem draws a single card with its action buttons. BankCardForm holds no state:
 * it shows the form state it is given and reports each edit to the view model as a copy function.
 */
package com.syromex.buyer.ui.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.BuyerBankCardDto
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.PageHeader
import com.syromex.buyer.ui.theme.BrandColors

/**
 * The view model is created with a repository taken from the application object, and the UI
 * recomposes on every new uiState value.
 */
@Composable
fun BankCardsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the app's Application class is not BuyerApplication.
    val application = context.applicationContext as BuyerApplication
    // The factory is only used the first time the view model is created for this owner; later
    // recompositions get the same instance back.
    val viewModel: BankCardsViewModel = viewModel(
        factory = BankCardsViewModelFactory(application.profileRepository),
    )
    val state by viewModel.uiState.collectAsState()
    // State is part of the key so the lambda sees the current formVisible. With a stale lambda,
    // back could leave the screen while the form is open.
    val handleBack = remember(state, viewModel, onBack) {
        { if (state.formVisible) viewModel.closeForm() else onBack() }
    }
    // System back and the header's back arrow share this handler, so both close the form first.
    BackHandler(onBack = handleBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(BrandColors.SoftBg),
    ) {
        PageHeader(if (state.formVisible) "銀行卡" else "我的賬戶", onBack = handleBack)
        if (state.formVisible) {
            // Method references are remembered so the form gets the same lambda instances each
            // recomposition and does not redraw just because a new lambda was passed.
            val updateForm = remember(viewModel) { viewModel::updateForm }
            val saveForm = remember(viewModel, context) {
                {
                    // The view model decides when to call this callback; each message it passes is
                    // shown as a short toast.
                    viewModel.save { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                }
            }
            val closeForm = remember(viewModel) { viewModel::closeForm }
            BankCardForm(
                state = state.form,
                saving = state.saving,
                onUpdate = updateForm,
                onSave = saveForm,
                onCancel = closeForm,
            )
        } else if (state.isLoading && state.cards.isEmpty()) {
            // The spinner only replaces the content when there are no cards yet. During a reload
            // with cards already loaded, the list stays on screen.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
            }
        } else if (state.errorMessage != null && state.cards.isEmpty()) {
            // The error view likewise needs an empty list. If an error occurs while cards are
            // shown, the list stays and the error text is not displayed here.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // orEmpty is used because the delegated state property cannot be smart-cast to
                // non-null after the null check.
                Text(state.errorMessage.orEmpty(), color = BrandColors.TextSecondary)
                TextButton(onClick = remember(viewModel) { viewModel::reload }) { Text("重新加載") }
            }
        } else {
            // The first item is always the add button. It is followed by either the empty-state
            // item or one item per card.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    val addCard = remember(viewModel) { viewModel::openCreate }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        GradientButton(text = "添加提現賬戶", onClick = addCard, modifier = Modifier.fillMaxWidth())
                    }
                }
                if (state.cards.isEmpty()) {
                    item {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            EmptyState(icon = "💳", title = "還未添加提現賬戶")
                        }
                    }
                } else {
                    // The list is read once so the key, content type and item lambdas all index
                    // the same snapshot, even if state changes during composition.
                    val cards = state.cards
                    // Items are keyed through the card's idText, so Compose keeps each row's state
                    // with its card when the list is reordered or shrinks.
                    items(
                        cards.size,
                        key = BankCardKeyAt({ it.idText }, cards),
                        contentType = BankCardContentTypeAt(NoContentType, cards),
                    ) { index -> BankCardListItem(index, cards, viewModel, context) }
                }
            }
        }
    }
}

/**
 * Only the callbacks are passed in; the caller decides what edit, set default and delete do for
 * this card.
 */
@Composable
internal fun BankCardItem(
    card: BuyerBankCardDto,
    onEdit: () -> Unit,
    onDefault: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(card.bankName.orEmpty(), color = BrandColors.TextPrimary, fontWeight = FontWeight.Bold)
                // For the default card, the 默認 label is shown here and the 設為默認 button below is
                // hidden, so only a non-default card offers that action.
                if (card.defaultCard) {
                    Text("默認", color = BrandColors.Success, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(card.maskedNumber, color = BrandColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(card.accountName.orEmpty(), color = BrandColors.TextSecondary, fontSize = 13.sp)
            Row {
                TextButton(onClick = onEdit) { Text("編輯") }
                if (!card.defaultCard) {
                    TextButton(onClick = onDefault) { Text("設為默認") }
                }
                TextButton(onClick = onDelete) { Text("刪除", color = BrandColors.Danger) }
            }
        }
    }
}

/**
 * Each edit is sent as a function from one form state to the next rather than as a whole new
 * state. Only the edited field changes, and the values of the other fields are kept.
 */
@Composable
private fun BankCardForm(
    state: BankCardFormState,
    saving: Boolean,
    onUpdate: ((BankCardFormState) -> BankCardFormState) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // For example, typing "H" into an empty bank name sends onUpdate { it.copy(bankName = "H")
        // }. The field shows the new value once the updated state comes back in.
        OutlinedTextField(
            value = state.bankName,
            onValueChange = remember(onUpdate) { { value -> onUpdate { it.copy(bankName = value) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("銀行名稱") },
        )
        OutlinedTextField(
            value = state.bankCode,
            onValueChange = remember(onUpdate) { { value -> onUpdate { it.copy(bankCode = value) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("銀行分行號（選填）") },
        )
        OutlinedTextField(
            value = state.swiftCode,
            onValueChange = remember(onUpdate) { { value -> onUpdate { it.copy(swiftCode = value) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("SWIFT Code（選填）") },
        )
        OutlinedTextField(
            value = state.accountNumber,
            onValueChange = remember(onUpdate) { { value -> onUpdate { it.copy(accountNumber = value) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("銀行賬戶號碼") },
        )
        OutlinedTextField(
            value = state.accountName,
            onValueChange = remember(onUpdate) { { value -> onUpdate { it.copy(accountName = value) } } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("賬戶姓名") },
        )
        // The switch updates isDefault through the same copy pattern as the text fields.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("設為默認", Modifier.weight(1f), color = BrandColors.TextPrimary)
            Switch(
                checked = state.isDefault,
                onCheckedChange = remember(onUpdate) { { value -> onUpdate { it.copy(isDefault = value) } } },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = BrandColors.Purple,
                ),
            )
        }
        // While saving, the button is disabled and shows a loading state, which prevents a second
        // save request before the first one ends.
        GradientButton(
            text = if (saving) "儲存中..." else "儲存",
            onClick = onSave,
            enabled = !saving,
            loading = saving,
        )
        // Cancel calls the same closeForm as a back press, so the form closes the same way
        // whichever is used.
        TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("取消") }
    }
}
