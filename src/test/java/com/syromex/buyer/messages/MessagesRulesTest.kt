/*
 * Tests chat rules in ChatRepository and MessagesViewModel, partly against the StandIn store
 * through the application's repositories and partly against FakeChatApi. The fake returns fixed
 * envelopes, counts getMessages calls and can hold replies on a CompletableDeferred until a test
 * releases them. Idling the main looper drives the view model's coroutines and poll timer, while
 * until also sleeps in real time for work off the main thread. Holding the fake's replies lets a
 * test open other threads while earlier answers are still pending, then check that those late
 * answers do not reach the thread shown.
 */
package com.syromex.buyer.messages

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.ApiEnvelope
import com.syromex.buyer.data.remote.AuthUser
import com.syromex.buyer.data.remote.ChatApi
import com.syromex.buyer.data.remote.ChatConversationDto
import com.syromex.buyer.data.remote.ChatMessageDto
import com.syromex.buyer.data.remote.ChatSendEnvelope
import com.syromex.buyer.data.remote.CreateConversationRequest
import com.syromex.buyer.data.remote.SendChatMessageRequest
import com.syromex.buyer.data.repository.ChatRepository
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.messages.MessagesViewModel
import com.syromex.stubs.BuyerRoutes
import com.syromex.stubs.Message
import com.syromex.stubs.StandIn
import com.syromex.stubs.Store
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MessagesRulesTest {
    /**
     * No order is given because this class has no Compose rule to sit inside.
     */
    @get:Rule val stubs = StandInRule()
    private val app = ApplicationProvider.getApplicationContext<BuyerApplication>()

    /**
     * Conversations are returned for any scope, and createConversation fails if called, so every
     * test here must work without it.
     */
    private class FakeChatApi(val conversations: List<ChatConversationDto>, val slow: CompletableDeferred<Unit>? = null) : ChatApi {
        var messageCalls = 0
        override suspend fun createConversation(body: CreateConversationRequest) = error("unused")
        override suspend fun getConversations(scope: String) = ApiEnvelope(200, data = conversations)
        override suspend fun sendMessage(sessionId: String, body: SendChatMessageRequest): ChatSendEnvelope {
            // When a gate is given, every send waits on it.
            slow?.await()
            return ChatSendEnvelope(200, data = ChatMessageDto(id = 2, content = body.content))
        }
        override suspend fun getMessages(sessionId: String, limit: Int, beforeId: String?): ApiEnvelope<List<ChatMessageDto>> {
            // Counted before the gate, so a call still held by the gate is already counted.
            messageCalls++
            if (sessionId == "7") slow?.await()
            // The content names the session, so a test can tell which thread's page ended up on
            // screen.
            return ApiEnvelope(200, data = listOf(ChatMessageDto(id = 1, content = "hi $sessionId")))
        }
        override suspend fun markRead(sessionId: String, body: Map<String, String>) = ApiEnvelope<Any?>(200)
    }

    /**
     * Polls for at most 20 s of real time and fails with "timed out", idling the main looper
     * between checks.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun listKeepsOnlyOwnConversationsPinnedFirstThenNewest() {
        // Buyer 2002's conversation is dropped. The result is 4, 3, 2, 5: pinned 4 comes first
        // though its time is the oldest, 3 comes before the older 2, and 5 has no update time and
        // goes last.
        val api = FakeChatApi(listOf(
            ChatConversationDto(id = 1, buyerId = 2002, updatedAt = "2026-05-01T00:00:00Z"),
            ChatConversationDto(id = 2, buyerId = 1001, updatedAt = "2026-01-01T00:00:00Z"),
            ChatConversationDto(id = 3, buyerId = 1001, updatedAt = "2026-03-01T00:00:00Z"),
            ChatConversationDto(id = 4, buyerId = 1001, updatedAt = "2025-01-01T00:00:00Z", pinned = true),
            ChatConversationDto(id = 5, buyerId = 1001),
        ))
        val list = runBlocking { ChatRepository(api).listConversations("1001") }
        assertEquals(listOf("4", "3", "2", "5"), list.map { it.idText })
    }

    @Test
    fun threadPagesWithBeforeIdMarksReadAndSkipsBlankDraft() {
        runBlocking { app.authRepository.login(StandInRule.EMAIL, StandInRule.PASSWORD) }
        StandIn.withStore { s ->
            val c = BuyerRoutes.supportConversation(s, s.account(StandInRule.EMAIL)!!)
            // Sixty unread staff lines, m0 to m59, from sender 0.
            repeat(60) { s.messages += Message(s.id(), c.id, 0, "text", "m$it", Store.now()) }
        }
        val vm = MessagesViewModel(app.chatRepository, app.sessionStore)
        until { vm.uiState.value.conversations.isNotEmpty() }
        assertEquals(60, vm.uiState.value.conversations.single().unreadCount)

        vm.openConversation(vm.uiState.value.conversations.single())
        // Waits for both the thread load and the mark-read, which zeroes the list entry's unread
        // count.
        until { !vm.uiState.value.loadingThread && vm.uiState.value.conversations.single().unreadCount == 0 }
        with(vm.uiState.value) {
            // The first page holds the newest 50, oldest first, so it starts at m10, and ten
            // earlier lines remain.
            assertEquals(50, messages.size)
            assertEquals("m10", messages.first().content)
            assertTrue(hasEarlier)
        }
        // The mark-read reached the store, so every seeded line is now flagged as read by the
        // buyer.
        assertTrue(StandIn.withStore { s -> s.messages.all { it.readByBuyer } })

        vm.loadEarlier()
        until { !vm.uiState.value.loadingEarlier && vm.uiState.value.messages.size == 60 }
        // The remaining ten are put in front, giving m0 to m59 in order with nothing earlier left.
        assertEquals((0 until 60).map { "m$it" }, vm.uiState.value.messages.map { it.content })
        assertFalse(vm.uiState.value.hasEarlier)

        vm.updateDraft("   ")
        // A draft that is only spaces is not sent: no sending flag is set and the store still
        // holds 60 messages.
        vm.sendDraft()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.uiState.value.sending)
        assertEquals(60, StandIn.withStore { s -> s.messages.size })
    }

    @Test
    fun threadPollingRunsEveryTwoSecondsAndStopsWhenClosed() {
        // Saving a session directly logs in user 1001 without a login call, so the view model
        // lists conversations as that buyer.
        app.sessionStore.saveLogin("token", AuthUser(id = 1001, email = StandInRule.EMAIL))
        val api = FakeChatApi(listOf(ChatConversationDto(id = 7, buyerId = 1001)))
        val vm = MessagesViewModel(ChatRepository(api), app.sessionStore)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        vm.openConversation(vm.uiState.value.conversations.single())
        looper.idle()
        assertEquals(1, api.messageCalls)
        looper.idleFor(Duration.ofMillis(2_000))
        // One poll after 2 s of clock time.
        assertEquals(2, api.messageCalls)
        vm.closeConversation()
        looper.idleFor(Duration.ofMillis(10_000))
        // Ten more seconds with no calls show that closing the thread stops the polling.
        assertEquals(2, api.messageCalls)
    }

    @Test
    fun answersForAThreadLeftBehindStayOutOfTheThreadOpenedAfter() {
        app.sessionStore.saveLogin("token", AuthUser(id = 1001, email = StandInRule.EMAIL))
        val slow = CompletableDeferred<Unit>()
        // Until the gate completes, thread 7's first page and every send stay pending.
        val api = FakeChatApi((7..9).map { ChatConversationDto(id = it, buyerId = 1001) }, slow)
        val vm = MessagesViewModel(ChatRepository(api), app.sessionStore)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Idles after each open so that thread's first load starts before the next open.
        fun open(id: String) = vm.openConversation(vm.uiState.value.conversations.single { it.idText == id }).also { looper.idle() }
        open("7")
        open("8")
        vm.updateDraft("hello")
        vm.sendDraft()
        open("9")
        vm.updateDraft("typing")
        // Thread 7's first page and thread 8's send both return while thread 9 is open.
        slow.complete(Unit)
        // Lets the held page for thread 7 and the send from thread 8 finish while thread 9 is
        // open.
        looper.idle()
        with(vm.uiState.value) {
            assertEquals("9", opened?.idText)
            // Neither "hi 7" nor the message sent from thread 8 shows up in thread 9.
            assertEquals(listOf("hi 9"), messages.map { it.content })
            // The send finishing for thread 8 does not clear the draft typed in thread 9.
            assertEquals("typing", draft)
        }
        val calls = api.messageCalls
        looper.idleFor(Duration.ofMillis(2_000))
        // Exactly one poll in 2 s, so only thread 9 is still polling and threads 7 and 8 are not.
        assertEquals(calls + 1, api.messageCalls)
    }
}
