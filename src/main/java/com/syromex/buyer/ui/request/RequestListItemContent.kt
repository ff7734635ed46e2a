/*
 * Draws one demand from the captured list as a card with its status, number, session, quantity and
 * deposit, plus a details link that builds an OpenWaitingAction for the view model and that
 * demand. The demand is fetched by index, so an index past the end of this list throws.
 */
package com.syromex.buyer.ui.request

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.repository.RequestDemand
import com.syromex.buyer.ui.theme.BrandColors

class RequestListItemContent(
    private val items: List<RequestDemand>,
    private val application: BuyerApplication,
    private val viewModel: RequestTicketViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val demand = items[index]
    // Untitled demands fall back to "求票 <demand number>"
    FormCard(demand.ticketTitle.ifBlank { "求票 " + demand.demandNo }) {
      StatusBadge(application.smartMatchingRepository.statusLabel(demand.status), demand.status)
      Spacer(Modifier.height(6.dp))
      // A blank demand number falls back to the record id, and a blank session label falls back to
      // the raw eventTime.
      ConfirmRow("單號", demand.demandNo.ifBlank { demand.id })
      ConfirmRow("場次", demand.eventTimeLabel.ifBlank { demand.eventTime })
      ConfirmRow("數量", "${demand.quantity} 張")
      // Shows two decimals, so a deposit of 150.5 displays as HKD 150.50.
      ConfirmRow("保證金", "HKD " + "%.2f".format(demand.depositTotal))
      Text(
          "查看詳情",
          modifier =
              Modifier.padding(top = 8.dp)
                  .clickable(onClick = remember(viewModel, demand) { OpenWaitingAction(viewModel, demand) }),
          color = BrandColors.Purple,
          fontWeight = FontWeight.Bold,
      )
    }
  }
}
