/*
 * Renders one screen per BuyerTab and turns that screen's callbacks into writes on the
 * MutableState holders the caller passes in. Reading selectedTab, session and unreadCount during
 * composition means any change to them recomposes this content. A write to selectedTab swaps the
 * visible screen. Writes to the open flags and to openedProfilePage only raise requests for the
 * caller to act on. Login is checked against session.value at the moment a callback fires, not
 * when the screen was built.
 */
package com.syromex.buyer.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.session.SessionSnapshot
import com.syromex.buyer.ui.home.HomeCategoryAction
import com.syromex.buyer.ui.home.HomeScreen
import com.syromex.buyer.ui.messages.MessagesScreen
import com.syromex.buyer.ui.orders.OrdersScreen
import com.syromex.buyer.ui.price.PopupCatalogScreen
import com.syromex.buyer.ui.profile.ProfileDestination
import com.syromex.buyer.ui.profile.ProfileScreen
import com.syromex.buyer.ui.show.ShowNavArgs

/**
 * Scaffold content of the buyer app: shows the screen of the selected tab
 * inside the scaffold's inner padding.
 */
internal class BuyerAppScaffoldContent(
    val session: State<SessionSnapshot>,
    val application: BuyerApplication,
    val selectedTab: MutableState<BuyerTab>,
    val unreadCount: State<Int>,
    val messagesNeedsAuth: MutableState<Boolean>,
    val showAuth: MutableState<Boolean>,
    val openedShow: MutableState<ShowNavArgs?>,
    val openedConcerts: MutableState<Boolean>,
    val openedVenues: MutableState<Boolean>,
    val openedRequestTicket: MutableState<Boolean>,
    val ordersResetToAllToken: MutableState<Int>,
    val conversationOpen: MutableState<Boolean>,
    val openedProfilePage: MutableState<ProfileDestination?>,
) {
    /**
     * Declared as an operator so an instance can be called like a composable lambda, for example
     * content(innerPadding).
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Padding is applied before fillMaxSize, so the box fills only the area left inside the
        // scaffold's insets.
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            // Each BuyerTab value has its own branch, and exactly one screen is shown at a time; a
            // new tab needs a branch here.
            when (selectedTab.value) {
                BuyerTab.HOME -> HomeScreen(
                    unreadCount = unreadCount.value,
                    onOpenMessages = {
                        if (!session.value.isLoggedIn) {
                            // The tab stays HOME; messagesNeedsAuth marks that the login prompt
                            // was raised on the way to messages.
                            messagesNeedsAuth.value = true
                            showAuth.value = true
                        } else {
                            // A logged-in user goes straight to the messages tab with no prompt.
                            selectedTab.value = BuyerTab.MESSAGES
                        }
                    },
                    onOpenTicketPrice = { selectedTab.value = BuyerTab.PRICE },
                    onOpenConcert = { concert ->
                        openedShow.value = ShowNavArgs(
                            pageUrl = concert.page_url.orEmpty(),
                            concertId = concert.idText,
                            coverFile = concert.homepage_cover_image,
                            title = concert.displayName,
                        )
                    },
                    onCategoryClicked = { action ->
                        when (action) {
                            // Concerts, venues and request-ticket only set flags for the caller,
                            // while POPUP switches tab just like onOpenTicketPrice.
                            HomeCategoryAction.CONCERTS -> openedConcerts.value = true
                            HomeCategoryAction.VENUES -> openedVenues.value = true
                            HomeCategoryAction.POPUP -> selectedTab.value = BuyerTab.PRICE
                            HomeCategoryAction.REQUEST_TICKET -> openedRequestTicket.value = true
                        }
                    },
                )
                // The popup tab takes no callbacks or state from here.
                BuyerTab.PRICE -> PopupCatalogScreen()
                // The token is read as a plain Int here, so changing its value recomposes this
                // branch and passes the new number on.
                BuyerTab.ORDERS -> OrdersScreen(
                    onRequestAuth = { showAuth.value = true },
                    onOpenTicketPrice = { selectedTab.value = BuyerTab.PRICE },
                    resetToAllToken = ordersResetToAllToken.value,
                )
                // Here the screen itself asks for login, and the same two flags are set as from
                // HOME; conversationOpen simply mirrors whatever state it reports.
                BuyerTab.MESSAGES -> MessagesScreen(
                    onLoginClick = {
                        messagesNeedsAuth.value = true
                        showAuth.value = true
                    },
                    onThreadVisibleChange = { active -> conversationOpen.value = active },
                )
                BuyerTab.PROFILE -> ProfileScreen(
                    session = session.value,
                    onRequestAuth = { showAuth.value = true },
                    onLogout = { application.authRepository.logout() },
                    onMenuClick = { destination ->
                        when (destination) {
                            // ORDERS switches tab with no login check, and PASSWORD and CONTACT
                            // open whether or not the user is logged in. Any other destination
                            // needs a login; without one only showAuth is set and
                            // openedProfilePage keeps its old value.
                            ProfileDestination.ORDERS -> selectedTab.value = BuyerTab.ORDERS
                            ProfileDestination.PASSWORD -> openedProfilePage.value = destination
                            ProfileDestination.CONTACT -> openedProfilePage.value = destination
                            else -> if (!session.value.isLoggedIn) showAuth.value = true else openedProfilePage.value = destination
                        }
                    },
                )
            }
        }
    }
}
