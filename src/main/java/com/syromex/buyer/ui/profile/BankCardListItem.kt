/*
 * Renders one card of a lazy list and wires edit, set-default and delete to the view model, which
 * reports set-default and delete results through a callback shown as a short toast.
 */
package com.syromex.buyer.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syromex.buyer.data.remote.BuyerBankCardDto

@Composable
internal fun LazyItemScope.BankCardListItem(
    index: Int,
    items: List<BuyerBankCardDto>,
    viewModel: BankCardsViewModel,
    context: Context
) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    BankCardItem(
        card = item,
        onEdit = { viewModel.openEdit(item) },
        onDefault = {
            viewModel.setDefault(item.idText) { message ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        },
        onDelete = {
            viewModel.delete(item.idText) { message ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    )
}
