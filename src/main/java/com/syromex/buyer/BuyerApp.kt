package com.syromex.buyer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.data.session.PayReturnTarget
import com.syromex.buyer.ui.auth.AuthScreen
import com.syromex.buyer.ui.checkout.AddressesScreen
import com.syromex.buyer.ui.checkout.CheckoutArgs
import com.syromex.buyer.ui.checkout.CheckoutScreen
import com.syromex.buyer.ui.checkout.PayResultScreen
import com.syromex.buyer.ui.concerts.ConcertsScreen
import com.syromex.buyer.ui.messages.MessagesViewModel
import com.syromex.buyer.ui.messages.MessagesViewModelFactory
import com.syromex.buyer.ui.navigation.BuyerAppScaffoldContent
import com.syromex.buyer.ui.navigation.BuyerBottomBar
import com.syromex.buyer.ui.navigation.BuyerTab
import com.syromex.buyer.ui.navigation.LifecycleObserverDisposable
import com.syromex.buyer.ui.price.SeatConfirmArgs
import com.syromex.buyer.ui.price.SeatConfirmScreen
import com.syromex.buyer.ui.price.TicketListArgs
import com.syromex.buyer.ui.price.TicketListScreen
import com.syromex.buyer.ui.profile.BankCardsScreen
import com.syromex.buyer.ui.profile.ChangePasswordScreen
import com.syromex.buyer.ui.profile.CloseAccountScreen
import com.syromex.buyer.ui.profile.EditProfileScreen
import com.syromex.buyer.ui.profile.FaceToFaceScreen
import com.syromex.buyer.ui.profile.ProfileDestination
import com.syromex.buyer.ui.profile.WalletScreen
import com.syromex.buyer.ui.request.RequestTicketScreen
import com.syromex.buyer.ui.show.NewsDetailScreen
import com.syromex.buyer.ui.show.ShowDetailScreen
import com.syromex.buyer.ui.show.ShowNavArgs
import com.syromex.buyer.ui.splash.SplashScreen
import com.syromex.buyer.ui.splash.SplashViewModel
import com.syromex.buyer.ui.splash.SplashViewModelFactory
import com.syromex.buyer.ui.theme.BrandColors
import com.syromex.buyer.ui.theme.TicketTheme
import com.syromex.buyer.ui.update.AppUpdateDialog
import com.syromex.buyer.ui.update.AppUpdateViewModel
import com.syromex.buyer.ui.update.AppUpdateViewModelFactory
import com.syromex.buyer.ui.venues.VenuesScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Navigation args of a concert card, shared by home, search and the concerts list. */
fun SiteConcertDto.toShowNavArgs() = ShowNavArgs(
    pageUrl = page_url.orEmpty(),
    concertId = idText,
    coverFile = homepage_cover_image,
    title = displayName,
)

/**
 * The app's root: splash until the home feed is loaded, then the tab scaffold, with every page the
 * tabs ask for opened over it (the last opened on top) and closed by its back action.
 */
@Composable
fun BuyerApp() {
    val application = LocalContext.current.applicationContext as BuyerApplication
    TicketTheme {
        val splash: SplashViewModel = viewModel(factory = SplashViewModelFactory(application))
        val splashState by splash.uiState.collectAsState()
        if (!splashState.isReady) {
            SplashScreen(splashState.progress)
        } else {
            BuyerAppContent(application)
        }
    }
}

@Composable
private fun BuyerAppContent(application: BuyerApplication) {
    val session = application.sessionStore.session.collectAsState()
    val selectedTab = remember { mutableStateOf(BuyerTab.HOME) }
    val unreadCount = remember { mutableIntStateOf(0) }
    val messagesNeedsAuth = remember { mutableStateOf(false) }
    val showAuth = remember { mutableStateOf(false) }
    val openedShow = remember { mutableStateOf<ShowNavArgs?>(null) }
    val openedConcerts = remember { mutableStateOf(false) }
    val openedVenues = remember { mutableStateOf(false) }
    val openedRequestTicket = remember { mutableStateOf(false) }
    val ordersResetToAllToken = remember { mutableIntStateOf(0) }
    val conversationOpen = remember { mutableStateOf(false) }
    val openedProfilePage = remember { mutableStateOf<ProfileDestination?>(null) }
    val openedNews = remember { mutableStateOf<String?>(null) }
    val ticketList = remember { mutableStateOf<TicketListArgs?>(null) }
    val seatConfirm = remember { mutableStateOf<SeatConfirmArgs?>(null) }
    val checkout = remember { mutableStateOf<CheckoutArgs?>(null) }
    val payResult = remember { mutableStateOf<Pair<String, String>?>(null) }
    val walletPayReturn = remember { mutableStateOf<Pair<String, String>?>(null) }
    val updateViewModel: AppUpdateViewModel = viewModel(factory = AppUpdateViewModelFactory(application))
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activityOwner = checkNotNull(LocalViewModelStoreOwner.current)

    // Unread messages on home's icon: the conversations' unread counts, refreshed while logged in.
    val userId = session.value.userId
    LaunchedEffect(userId, session.value.isLoggedIn) {
        unreadCount.intValue = 0
        if (!session.value.isLoggedIn) return@LaunchedEffect
        while (true) {
            runCatching { application.chatRepository.listConversations(userId) }
                .onSuccess { list -> unreadCount.intValue = list.sumOf { it.unreadCount } }
            delay(UNREAD_POLL_MS)
        }
    }

    // Pay returns (deep links and resume re-emits) go to the page their target names.
    val payEvent by application.payReturnStore.event.collectAsState()
    LaunchedEffect(payEvent) {
        val event = payEvent ?: return@LaunchedEffect
        application.payReturnStore.consume()
        val orderId = event.orderId
        when (event.target) {
            PayReturnTarget.RESULT -> if (orderId != null) {
                // A PayPal return carries the approval token: capture it apart from this effect,
                // which the consume() above restarts.
                event.paypalToken?.let { token ->
                    scope.launch { runCatching { application.checkoutRepository.capturePaypal(orderId, token) } }
                }
                checkout.value = null
                payResult.value = orderId to event.payMethod.orEmpty()
            }
            PayReturnTarget.HOME -> selectedTab.value = BuyerTab.HOME
            PayReturnTarget.ORDERS -> {
                selectedTab.value = BuyerTab.ORDERS
                ordersResetToAllToken.intValue++
            }
            PayReturnTarget.WALLET -> {
                openedProfilePage.value = ProfileDestination.WALLET
                if (orderId != null) walletPayReturn.value = orderId to event.payMethod.orEmpty()
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                application.payReturnStore.handleAppResume()
                updateViewModel.onAppResume(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(Unit) { updateViewModel.checkForUpdate() }

    val content = remember {
        BuyerAppScaffoldContent(
            session, application, selectedTab, unreadCount, messagesNeedsAuth, showAuth, openedShow,
            openedConcerts, openedVenues, openedRequestTicket, ordersResetToAllToken, conversationOpen,
            openedProfilePage,
        )
    }
    Scaffold(bottomBar = { BuyerBottomBar(selectedTab, conversationOpen) }) { content(it) }

    val openShow: (SiteConcertDto) -> Unit = { openedShow.value = it.toShowNavArgs() }
    Page(openedConcerts.value, { openedConcerts.value = false }) {
        ConcertsScreen(onBack = { openedConcerts.value = false }, onShowClick = openShow)
    }
    Page(openedVenues.value, { openedVenues.value = false }) {
        VenuesScreen(onBack = { openedVenues.value = false })
    }
    Page(openedRequestTicket.value, { openedRequestTicket.value = false }) {
        RequestTicketScreen(onBack = { openedRequestTicket.value = false }, onRequestAuth = { showAuth.value = true })
    }
    openedProfilePage.value?.let { destination ->
        val close = { openedProfilePage.value = null }
        Page(true, close) {
            when (destination) {
                ProfileDestination.FACE_TO_FACE -> FaceToFaceScreen(onBack = close)
                ProfileDestination.ADDRESSES -> AddressesScreen(selectedAddressId = "", onBack = close, onSelect = {})
                ProfileDestination.WALLET -> WalletScreen(
                    onBack = close,
                    payReturn = walletPayReturn.value,
                    onPayReturnConsumed = { walletPayReturn.value = null },
                )
                ProfileDestination.ACCOUNT -> BankCardsScreen(onBack = close)
                ProfileDestination.EDIT -> EditProfileScreen(onBack = close)
                ProfileDestination.PASSWORD -> ChangePasswordScreen(onBack = close)
                ProfileDestination.CLOSE_ACCOUNT -> CloseAccountScreen(onBack = close)
                // Contact opens the support chat on the messages tab (in that tab's own view model);
                // orders never opens a page.
                ProfileDestination.CONTACT, ProfileDestination.ORDERS -> {
                    val messages: MessagesViewModel = viewModel(
                        viewModelStoreOwner = activityOwner,
                        key = session.value.userId ?: "guest",
                        factory = MessagesViewModelFactory(application.chatRepository, application.sessionStore),
                    )
                    LaunchedEffect(Unit) {
                        close()
                        selectedTab.value = BuyerTab.MESSAGES
                        if (session.value.isLoggedIn) messages.openOfficialSupport()
                    }
                }
            }
        }
    }
    openedShow.value?.let { args ->
        Page(true, { openedShow.value = null }) {
            ShowDetailScreen(
                args = args,
                onBack = { openedShow.value = null },
                onOpenTicketList = { ticketList.value = it },
                onOpenNews = { openedNews.value = it },
            )
        }
    }
    openedNews.value?.let { id ->
        Page(true, { openedNews.value = null }) {
            NewsDetailScreen(idOrSlug = id, onBack = { openedNews.value = null }, onOpenNews = { openedNews.value = it })
        }
    }
    ticketList.value?.let { args ->
        Page(true, { ticketList.value = null }) {
            TicketListScreen(args = args, onBack = { ticketList.value = null }, onSelectOffer = { seatConfirm.value = it })
        }
    }
    seatConfirm.value?.let { args ->
        Page(true, { seatConfirm.value = null }) {
            SeatConfirmScreen(args = args, onBack = { seatConfirm.value = null }, onContinue = { checkout.value = it })
        }
    }
    checkout.value?.let { args ->
        Page(true, { checkout.value = null }) {
            CheckoutScreen(args = args, onBack = { checkout.value = null })
        }
    }
    payResult.value?.let { (orderId, payMethod) ->
        val close = {
            payResult.value = null
            seatConfirm.value = null
            ticketList.value = null
        }
        Page(true, close) {
            PayResultScreen(
                orderId = orderId,
                payMethod = payMethod,
                onHome = {
                    close()
                    openedShow.value = null
                    selectedTab.value = BuyerTab.HOME
                },
                onOrders = {
                    close()
                    openedShow.value = null
                    selectedTab.value = BuyerTab.ORDERS
                    ordersResetToAllToken.intValue++
                },
            )
        }
    }
    if (showAuth.value) {
        val close = {
            showAuth.value = false
            messagesNeedsAuth.value = false
        }
        Page(true, close) {
            AuthScreen(
                application = application,
                onClose = close,
                onSuccess = {
                    if (messagesNeedsAuth.value) selectedTab.value = BuyerTab.MESSAGES
                    close()
                },
            )
        }
    }
    AppUpdateDialog(updateViewModel)
}

/**
 * A full-screen page over the tabs; system back closes it unless the page handles back itself.
 * Each opened page has its own view models, as a navigation entry has: they are cleared when it closes.
 */
@Composable
internal fun Page(open: Boolean, onBack: () -> Unit, content: @Composable () -> Unit) {
    if (!open) return
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(BrandColors.SoftBg)) {
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
    }
}

private const val UNREAD_POLL_MS = 5_000L
