package com.syromex.buyer

import android.app.Application
import com.syromex.buyer.data.remote.ApiClient
import com.syromex.buyer.data.remote.AuthApi
import com.syromex.buyer.data.remote.ChatApi
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.NewsApi
import com.syromex.buyer.data.remote.ProfileApi
import com.syromex.buyer.data.remote.SiteClient
import com.syromex.buyer.data.remote.SmartMatchingApi
import com.syromex.buyer.data.remote.TicketClient
import com.syromex.buyer.data.repository.AuthRepository
import com.syromex.buyer.data.repository.ChatRepository
import com.syromex.buyer.data.repository.CheckoutRepository
import com.syromex.buyer.data.repository.HomeRepository
import com.syromex.buyer.data.repository.OrdersRepository
import com.syromex.buyer.data.repository.ProfileRepository
import com.syromex.buyer.data.repository.ShowDetailRepository
import com.syromex.buyer.data.repository.SmartMatchingRepository
import com.syromex.buyer.data.repository.TicketRepository
import com.syromex.buyer.data.session.PayReturnStore
import com.syromex.buyer.data.session.SessionStore
import com.syromex.buyer.data.update.AppUpdateRepository

/** The app's dependency container: every store, API and repository is made once, here. */
class BuyerApplication : Application() {
    lateinit var sessionStore: SessionStore
    val payReturnStore = PayReturnStore()
    lateinit var authRepository: AuthRepository
    lateinit var homeRepository: HomeRepository
    lateinit var showDetailRepository: ShowDetailRepository
    lateinit var ticketRepository: TicketRepository
    lateinit var checkoutRepository: CheckoutRepository
    lateinit var ordersRepository: OrdersRepository
    lateinit var profileRepository: ProfileRepository
    lateinit var chatRepository: ChatRepository
    lateinit var smartMatchingRepository: SmartMatchingRepository
    lateinit var appUpdateRepository: AppUpdateRepository

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        val retrofit = ApiClient.create(sessionStore)
        val authApi = retrofit.create(AuthApi::class.java)
        val checkoutApi = retrofit.create(CheckoutApi::class.java)
        val ticketApi = TicketClient.create()
        val siteApi = SiteClient.create()
        authRepository = AuthRepository(authApi, sessionStore)
        homeRepository = HomeRepository(siteApi)
        showDetailRepository = ShowDetailRepository(siteApi, retrofit.create(NewsApi::class.java))
        ticketRepository = TicketRepository(ticketApi)
        checkoutRepository = CheckoutRepository(ticketApi, checkoutApi)
        ordersRepository = OrdersRepository(checkoutApi, checkoutRepository)
        profileRepository = ProfileRepository(retrofit.create(ProfileApi::class.java), authApi, checkoutApi, sessionStore)
        chatRepository = ChatRepository(retrofit.create(ChatApi::class.java))
        smartMatchingRepository = SmartMatchingRepository(retrofit.create(SmartMatchingApi::class.java), authApi)
        appUpdateRepository = AppUpdateRepository(this)
    }
}
