/*
 * Drives a buyer's chat screen: it lists the user's conversations, opens one thread at a time,
 * sends drafts, pages back through older messages and keeps one MessagesUiState flow up to date. A
 * session collector binds the view model to the logged-in user and resets everything when that
 * identity changes. Two timed loops run alongside: one refreshes the conversation list and one
 * fetches the open thread's latest page. Results that arrive late are checked against the open
 * thread id or the request generation and bound user, so a stale response does not overwrite newer
 * state.
 */
package com.syromex.buyer.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.ChatConversationDto
import com.syromex.buyer.data.remote.ChatMessageDto
import com.syromex.buyer.data.remote.SessionExpiredException
import com.syromex.buyer.data.repository.ChatRepository
import com.syromex.buyer.data.session.SessionStore
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessagesViewModel(
    private val chatRepository: ChatRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {
    /**
     * Single source of truth for the screen; every change goes through update or a full
     * replacement, so results from concurrent coroutines are applied one at a time.
     */
    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    /**
     * Poll loop for the open thread's messages; it is cancelled on every thread switch, close,
     * identity change or loss of the open conversation.
     */
    private var pollJob: Job? = null
    /**
     * Poll loop for the conversation list; it is started lazily by load() and set to null on
     * identity change, so the next load() starts a fresh one.
     */
    private var listPollJob: Job? = null
    /**
     * User id the current state belongs to, or null when logged out; the list poller compares
     * against it before applying results.
     */
    private var boundUserId: String? = null
    // Bump on identity change so in-flight load() calls never merge results into a new account's state.
    private var requestGeneration = 0

    init {
        viewModelScope.launch {
            // Each session emission is reduced to a user id, or null when not logged in, and only
            // a change of that id resets the screen.
            sessionStore.session.collect { session ->
                val userId = session.userId.takeIf { session.isLoggedIn }
                // A first logged-out emission matches the initial null and leaves the default
                // state in place.
                if (userId == boundUserId) return@collect
                boundUserId = userId
                requestGeneration += 1
                pollJob?.cancel()
                listPollJob?.cancel()
                listPollJob = null
                // A blank id counts as logged out, the same as null.
                if (userId.isNullOrBlank()) {
                    _uiState.value = MessagesUiState(sessionExpired = true)
                } else {
                    // isLoading is set before load(force = true), so load's in-progress guard is
                    // bypassed only because force is true.
                    _uiState.value = MessagesUiState(isLoading = true)
                    load(force = true)
                }
            }
        }
    }

    /**
     * Fetches the conversation list for the session's current user and makes sure list polling
     * runs; without force it skips the fetch while a load is already in flight.
     */
    fun load(force: Boolean = false) {
        val userId = sessionStore.current.userId
        // Mirrors the collector's logout reset, so a call made before the session flow catches up
        // still clears state and invalidates pending requests.
        if (!sessionStore.current.isLoggedIn || userId.isNullOrBlank()) {
            pollJob?.cancel()
            listPollJob?.cancel()
            listPollJob = null
            requestGeneration += 1
            boundUserId = null
            _uiState.value = MessagesUiState(sessionExpired = true)
            return
        }
        // Polling starts even when the fetch below is skipped.
        startListPolling()
        if (_uiState.value.isLoading && !force) return
        // The generation is captured before launching, so isCurrentRequest can discard results
        // when the identity changed mid-request.
        val generation = requestGeneration
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, listError = null, sessionExpired = false) }
            runCatching { chatRepository.listConversations(userId) }
                .onSuccess { loadedConversations ->
                    if (!isCurrentRequest(generation, userId)) return@onSuccess
                    _uiState.update {
                        val opened = it.opened
                        // An open thread missing from the fetched list is appended and the list is
                        // re-sorted, so the thread being viewed stays in the list.
                        val conversations =
                            if (opened != null && loadedConversations.none { conversation -> conversation.idText == opened.idText }) {
                                chatRepository.sortConversations(loadedConversations + opened)
                            } else {
                                loadedConversations
                            }
                        it.copy(
                            isLoading = false,
                            conversations = conversations,
                            opened = opened,
                            messages = if (opened == null) emptyList() else it.messages,
                        )
                    }
                }
                .onFailure { error ->
                    if (!isCurrentRequest(generation, userId)) return@onFailure
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            sessionExpired = error is SessionExpiredException,
                            listError = ApiErrorParser.fromThrowable(error),
                        )
                    }
                }
        }
    }

    /**
     * Reuses a support conversation already in the list, otherwise asks the repository for one;
     * openingSupport blocks a second request while the first is pending.
     */
    fun openOfficialSupport() {
        if (_uiState.value.openingSupport) return
        val existing = _uiState.value.conversations.find { it.isOfficialSupport }
        if (existing != null) {
            openConversation(existing)
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(openingSupport = true, listError = null) }
            runCatching { chatRepository.openOfficialSupport() }
                .onSuccess { conversation ->
                    _uiState.update { state ->
                        val conversations = chatRepository.sortConversations(
                            listOf(conversation) + state.conversations.filter { it.idText != conversation.idText },
                        )
                        state.copy(openingSupport = false, conversations = conversations)
                    }
                    openConversation(conversation)
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(openingSupport = false, listError = ApiErrorParser.fromThrowable(error))
                    }
                }
        }
    }

    /**
     * Clears the thread view at once, loads the first page, and only then starts polling for that
     * thread.
     */
    fun openConversation(conversation: ChatConversationDto) {
        pollJob?.cancel()
        _uiState.update {
            it.copy(opened = conversation, messages = emptyList(), loadingThread = true, hasEarlier = false, draft = "", threadError = null)
        }
        viewModelScope.launch {
            loadThread(conversation.idText, showLoading = true)
            // A thread left before its first page returned does not take over the polling.
            if (_uiState.value.opened?.idText == conversation.idText) startPolling(conversation.idText)
        }
    }

    /**
     * Forcing a list reload afterwards picks up unread counts and previews changed while the
     * thread was open.
     */
    fun closeConversation() {
        pollJob?.cancel()
        _uiState.update {
            it.copy(opened = null, messages = emptyList(), loadingThread = false, draft = "", threadError = null)
        }
        load(force = true)
    }

    fun updateDraft(value: String) {
        _uiState.update { it.copy(draft = value) }
    }

    /**
     * Sends the trimmed draft to the open thread; empty drafts and a second send while one is
     * pending are ignored.
     */
    fun sendDraft() {
        val conversation = _uiState.value.opened ?: return
        val sessionId = conversation.idText
        val content = _uiState.value.draft.trim()
        if (content.isEmpty() || _uiState.value.sending) return

        viewModelScope.launch {
            _uiState.update { it.copy(sending = true, threadError = null) }
            runCatching { chatRepository.sendMessage(sessionId, content) }
                .onSuccess { message ->
                    _uiState.update { state ->
                        // A send finished after the user switched threads stays out of the other thread.
                        val stillOpen = state.opened?.idText == sessionId
                        // The poller may already have added the sent message, so it is appended
                        // only if its id is not shown yet.
                        val alreadyShown = state.messages.any { it.idText == message.idText }
                        // A blank server preview falls back to the text that was sent.
                        val preview = message.displayContent.ifBlank { content }
                        // With no server timestamp, the current Instant in ISO-8601 text stands in
                        // so the list can still sort this thread first.
                        val updatedAt = message.createdAt?.takeIf { it.isNotBlank() } ?: Instant.now().toString()
                        state.copy(
                            conversations = chatRepository.sortConversations(
                                state.conversations.map { item ->
                                    if (item.idText == sessionId) {
                                        item.copy(lastMessage = preview, updatedAt = updatedAt)
                                    } else {
                                        item
                                    }
                                },
                            ),
                            messages = if (!stillOpen || alreadyShown) state.messages else state.messages + message,
                            draft = if (stillOpen) "" else state.draft,
                            sending = false,
                        )
                    }
                    // A full list reload follows a successful send to pick up server-side changes
                    // to the conversations.
                    load(force = true)
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            sending = false,
                            sessionExpired = error is SessionExpiredException,
                            threadError = ApiErrorParser.fromThrowable(error),
                        )
                    }
                }
        }
    }

    /**
     * Prepends the page of messages before the oldest loaded one; it needs an open thread, at
     * least one message and hasEarlier.
     */
    fun loadEarlier() {
        val sessionId = _uiState.value.opened?.idText ?: return
        val beforeId = _uiState.value.messages.firstOrNull()?.idText ?: return
        if (_uiState.value.loadingEarlier || !_uiState.value.hasEarlier) return
        viewModelScope.launch {
            _uiState.update { it.copy(loadingEarlier = true) }
            runCatching { chatRepository.listMessages(sessionId, beforeId) }
                .onSuccess { earlier ->
                    _uiState.update { state ->
                        if (state.opened?.idText != sessionId) return@update state.copy(loadingEarlier = false)
                        val existingIds = state.messages.map { it.idText }.toSet()
                        // Drops ids already shown, so overlap with the loaded list is not
                        // duplicated.
                        val prepend = earlier.filterNot { it.idText in existingIds }
                        state.copy(
                            loadingEarlier = false,
                            messages = prepend + state.messages,
                            hasEarlier = earlier.size >= PAGE_SIZE,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(loadingEarlier = false, threadError = ApiErrorParser.fromThrowable(error))
                    }
                }
        }
    }

    /**
     * Loads the newest page for a thread and marks it read; showLoading controls whether the
     * spinner and error reset are applied first.
     */
    private suspend fun loadThread(sessionId: String, showLoading: Boolean) {
        if (showLoading) {
            _uiState.update { it.copy(loadingThread = true, threadError = null) }
        }
        runCatching { chatRepository.listMessages(sessionId) }
            .onSuccess { messages ->
                // A page for a thread the user has already left is dropped, and that thread is not marked read.
                if (_uiState.value.opened?.idText != sessionId) return@onSuccess
                _uiState.update {
                    it.copy(loadingThread = false, messages = messages, hasEarlier = messages.size >= PAGE_SIZE)
                }
                // The unread count below is cleared locally whether or not markRead succeeds,
                // because runCatching absorbs its failure.
                runCatching { chatRepository.markRead(sessionId) }
                _uiState.update { state ->
                    state.copy(
                        conversations = state.conversations.map { item ->
                            if (item.idText == sessionId) item.copy(unreadCount = 0) else item
                        },
                    )
                }
            }
            .onFailure { error ->
                if (_uiState.value.opened?.idText != sessionId) return@onFailure
                _uiState.update {
                    it.copy(
                        loadingThread = false,
                        sessionExpired = error is SessionExpiredException,
                        threadError = ApiErrorParser.fromThrowable(error),
                    )
                }
            }
    }

    /**
     * Every POLL_INTERVAL_MS it fetches the newest page, merges it into the shown messages and
     * refreshes that conversation's preview and order.
     */
    private fun startPolling(sessionId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                // The loop ends once another thread is open or none is, instead of polling a
                // thread no longer shown.
                if (_uiState.value.opened?.idText != sessionId) return@launch
                runCatching { chatRepository.listMessages(sessionId) }.onSuccess { latest ->
                    _uiState.update { state ->
                        if (state.opened?.idText != sessionId) return@update state
                        val merged = mergeMessages(state.messages, latest)
                        val last = merged.lastOrNull()
                        state.copy(
                            messages = merged,
                            conversations = if (last == null) {
                                state.conversations
                            } else {
                                chatRepository.sortConversations(
                                    state.conversations.map { item ->
                                        if (item.idText == sessionId) {
                                            item.copy(
                                                lastMessage = last.displayContent,
                                                updatedAt = last.createdAt ?: item.updatedAt,
                                            )
                                        } else {
                                            item
                                        }
                                    },
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Joins older loaded messages with the newest page by cutting current at the newest page's
     * first id. Example: current [a,b,c,d] and latest [c,d,e] give head [a,b], result [a,b,c,d,e].
     * If latest's first id is not in current, all of current is kept before latest; an empty
     * latest keeps current unchanged.
     */
    private fun mergeMessages(current: List<ChatMessageDto>, latest: List<ChatMessageDto>): List<ChatMessageDto> {
        if (current.isEmpty()) return latest
        val latestFirst = latest.firstOrNull()?.idText
        val head = if (latestFirst != null) {
            current.takeWhile { it.idText != latestFirst }
        } else {
            current
        }
        return head + latest
    }

    private fun startListPolling() {
        // Only one list poller runs at a time, however often load() is called.
        if (listPollJob?.isActive == true) return
        listPollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                // A logged-out tick is skipped, but the loop keeps running and waits for the next
                // interval.
                val userId = sessionStore.current.userId ?: continue
                if (!sessionStore.current.isLoggedIn || userId.isBlank()) continue
                runCatching { chatRepository.listConversations(userId) }.onSuccess { conversations ->
                    val currentUserId = sessionStore.current.userId
                    // Results are dropped if the session's user changed or differs from the bound
                    // user while the request was in flight.
                    if (currentUserId.isNullOrBlank() || currentUserId != boundUserId) return@onSuccess
                    _uiState.update { state ->
                        val opened = state.opened?.takeIf { current -> conversations.any { it.idText == current.idText } }
                        if (opened == null) {
                            pollJob?.cancel()
                        }
                        state.copy(
                            conversations = conversations,
                            opened = opened,
                            messages = if (opened == null) emptyList() else state.messages,
                        )
                    }
                }
            }
        }
    }

    /**
     * True only when no identity change happened since the request began and the session still
     * belongs to the same user.
     */
    private fun isCurrentRequest(generation: Int, userId: String): Boolean =
        generation == requestGeneration && sessionStore.current.userId == userId

    /**
     * Both loops are cancelled explicitly, though viewModelScope is also cancelled when the view
     * model is cleared.
     */
    override fun onCleared() {
        pollJob?.cancel()
        listPollJob?.cancel()
        super.onCleared()
    }

    private companion object {
        /**
         * Both polling loops wait this long, two seconds, before each fetch, including the first.
         */
        const val POLL_INTERVAL_MS = 2_000L
        /**
         * Threshold for assuming older messages exist; it is compared against each page's size.
         */
        const val PAGE_SIZE = 50
    }
}
