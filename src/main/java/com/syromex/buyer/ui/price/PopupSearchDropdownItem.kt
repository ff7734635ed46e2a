/*
 * Draws one search dropdown entry by index for a lazy list: a tappable full-width column showing
 * the ticket's title, plus its venue line when it has one. Tapping anywhere in the column passes
 * that ticket to the selection callback.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.ui.theme.BrandColors

internal class PopupSearchDropdownItem(
    private val items: List<PopupTicketDto>,
    private val onSelect: (PopupTicketDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // clickable comes before padding, so the padded area also responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(item) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // Titles longer than two lines are cut off with an ellipsis.
            Text(
                text = item.displayTitle,
                color = BrandColors.TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank or whitespace-only venue leaves out the second line entirely instead of
            // leaving an empty gap.
            if (item.venueText.isNotBlank()) {
                Text(
                    text = item.venueText,
                    color = Color(0xFF8A2BE8),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
