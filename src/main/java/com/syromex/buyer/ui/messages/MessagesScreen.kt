/*
 * Renders the buyer's chat area: a conversation list, or a full-screen thread view whenever the
 * view model's state has an opened conversation. MessagesScreen gets the session from the
 * application's session store and a view model scoped to the current user. It sends every user
 * action (open, close, send, draft edits, load earlier, contact support) to that view model and
 * only draws what uiState holds. A reload is forced on entry and whenever the user id or login
 * status changes. While a thread is open, the back key closes it, and leaving the screen reports
 * the thread as hidden. Timestamps in both views go through formatChatTime.
 */
package com.syromex.buyer.ui.messages

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.ChatConversationDto
import com.syromex.buyer.data.remote.ChatMessageDto
import com.syromex.buyer.ui.components.GradientButton
import com.syromex.buyer.ui.components.belowStatusBar
import com.syromex.buyer.ui.theme.BrandBrushes
import com.syromex.buyer.ui.theme.BrandColors

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Used for timestamps not from today, giving output such as "03-05 14:30"; the pattern has no
 * year, so older messages show only month and day.
 */
private val dayFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
/**
 * Used for timestamps that fall on today's local date, giving only hours and minutes, such as
 * "14:30".
 */
private val clockFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Entry point for the messages tab; onThreadVisibleChange lets the caller react to whether a
 * thread is covering the list.
 */
@Composable
fun MessagesScreen(
    onLoginClick: () -> Unit,
    onThreadVisibleChange: (Boolean) -> Unit = {},
) {
    // The cast requires the application class to be BuyerApplication; any other application class
    // throws ClassCastException here.
    val application = LocalContext.current.applicationContext as BuyerApplication
    val session by application.sessionStore.session.collectAsState()
    // A new factory object is built on every recomposition, but viewModel() uses it only when no
    // instance exists yet for the key.
    val factory = MessagesViewModelFactory(
        application.chatRepository,
        application.sessionStore,
    )
    // Keying by user id gives each account, or "guest" when userId is null, its own view model
    // instance, so a user switch starts from fresh state instead of the previous user's
    // conversations.
    val viewModel: MessagesViewModel = viewModel(key = session.userId ?: "guest", factory = factory)
    val uiState by viewModel.uiState.collectAsState()

    // 通知外層目前是否開著對話；已開對話時攔下系統返回鍵，改為返回列表。
    val threadOpen = uiState.opened != null
    // Enabled only while a thread is open; with the list showing, the back press falls through to
    // outer handlers.
    BackHandler(enabled = threadOpen) { viewModel.closeConversation() }
    // Runs on first composition and again whenever userId or isLoggedIn changes, so logging in or
    // out always triggers a forced reload.
    LaunchedEffect(session.userId, session.isLoggedIn) {
        viewModel.load(force = true)
    }
    // Fires on first composition with false and then on each change of threadOpen.
    LaunchedEffect(threadOpen) { onThreadVisibleChange(threadOpen) }
    // Keyed on Unit, so disposal happens only when MessagesScreen itself leaves composition.
    // Resetting the flag and closing the conversation means the outer layout is not left in thread
    // mode, and coming back shows the list.
    DisposableEffect(Unit) {
        onDispose {
            onThreadVisibleChange(false)
            viewModel.closeConversation()
        }
    }

    // Copied to a local val so the null check holds as a smart cast.
    val opened = uiState.opened
    if (opened != null) {
        ConversationScreen(
            title = uiState.opened?.displayName ?: "",
            messages = uiState.messages,
            threadLoading = uiState.loadingThread && uiState.messages.isEmpty(),
            loadingEarlier = uiState.loadingEarlier,
            hasEarlier = uiState.hasEarlier,
            sending = uiState.sending,
            draft = uiState.draft,
            threadError = uiState.threadError,
            onBack = viewModel::closeConversation,
            onDraftChange = viewModel::updateDraft,
            onSend = viewModel::sendDraft,
            onLoadEarlier = viewModel::loadEarlier,
        )
        // Returning early skips the list branch, including the rememberLazyListState call below,
        // so the list's scroll position is dropped while a thread is open and starts again from
        // the top after closing it.
        return
    }

    val listState = rememberLazyListState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .belowStatusBar(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "訊息",
                    modifier = Modifier.weight(1f),
                    color = BrandColors.TextPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { viewModel.load(force = true) }) {
                    Icon(Icons.Default.Refresh, contentDescription = null, tint = BrandColors.Purple)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The inline error shows only when conversations are already listed; with an empty
            // list, the same error is shown as a full PromptState further down, so it never
            // appears twice.
            uiState.listError
                ?.takeIf { it.isNotBlank() && uiState.conversations.isNotEmpty() }
                ?.let {
                    Text(it, color = BrandColors.Danger, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }

            when {
                // Branch order matters. Session expiry wins over everything, and the spinner and
                // error prompt only replace the list when no conversations are cached, so a
                // refresh with existing data keeps the list on screen.
                uiState.sessionExpired -> PromptState(
                    message = "登入後查看聊天記錄",
                    buttonText = "去登入",
                    onClick = onLoginClick,
                )

                uiState.isLoading && uiState.conversations.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
                }

                // A non-null but blank listError still lands here and shows an empty message above
                // the retry button.
                uiState.listError != null && uiState.conversations.isEmpty() -> PromptState(
                    message = uiState.listError.orEmpty(),
                    buttonText = "重新載入",
                    onClick = { viewModel.load(force = true) },
                )

                uiState.conversations.isEmpty() -> PromptState(
                    message = "暫時沒有聊天記錄",
                    buttonText = "重新載入",
                    onClick = { viewModel.load(force = true) },
                )

                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 72.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // idText is used as the lazy-list key, so it must be unique among the
                    // conversations; LazyColumn throws on duplicate keys.
                    items(uiState.conversations, key = { it.idText }) { conversation ->
                        ConversationRow(conversation) { viewModel.openConversation(conversation) }
                    }
                }
            }
        }

        // 浮動客服按鈕疊在列表上方。
        if (!uiState.sessionExpired) {
            // Hidden when the session has expired, because the login prompt fills the screen
            // instead.
            SupportFloatButton(
                isListScrolling = listState.isScrollInProgress,
                openingSupport = uiState.openingSupport,
                onClick = viewModel::openOfficialSupport,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

/**
 * Floating button for opening the official support conversation; it reacts to list scrolling and
 * shows progress while the support thread is being opened.
 */
@Composable
private fun SupportFloatButton(
    isListScrolling: Boolean,
    openingSupport: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 列表捲動時按鈕往右側收起並淡化，停止捲動後彈回。
    val fabSize = 48.dp
    val edge = 14.dp
    // While scrolling, the button moves right by 14 + 48 × 0.7 = 47.6dp. Since it sits 14dp from
    // the edge, 33.6dp of it goes past the edge and about 14.4dp stays visible. Both animations
    // take 240ms each way.
    val fabTuckX by animateDpAsState(targetValue = if (isListScrolling) edge + fabSize * 0.7f else 0.dp, animationSpec = tween(240), label = "supportFabTuck")
    val fabAlpha by animateFloatAsState(targetValue = if (isListScrolling) 0.35f else 1f, animationSpec = tween(240), label = "supportFabAlpha")
    // The offset and alpha come before the shadow and clip, so the shadow moves and fades with the
    // button, and clip comes before clickable so the touch ripple stays inside the circle.
    Box(
        modifier = modifier
            .padding(end = edge, bottom = 18.dp)
            .offset(x = fabTuckX)
            .graphicsLayer { alpha = fabAlpha }
            .shadow(if (isListScrolling) 0.dp else 6.dp, CircleShape)
            .size(fabSize)
            .clip(CircleShape)
            .background(BrandBrushes.Button)
            .clickable(enabled = !openingSupport, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While support is opening, the click is disabled and a spinner replaces the icon, so
        // repeated taps cannot start a second open.
        if (openingSupport) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.SupportAgent, contentDescription = "聯繫客服", modifier = Modifier.size(26.dp), tint = Color.White)
        }
    }
}

/**
 * One card in the conversation list: an initial avatar, name, last update time, last message
 * preview and unread badge; the whole card opens the conversation.
 */
@Composable
private fun ConversationRow(item: ChatConversationDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(BrandColors.Purple.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first character of displayName; an empty name leaves the circle
            // blank.
            Text(
                text = item.displayName.take(1),
                color = BrandColors.Purple,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.displayName,
                    modifier = Modifier.weight(1f),
                    color = BrandColors.TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(text = formatChatTime(item.updatedAt), color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            // A null or blank last message falls back to the placeholder text.
            Text(
                text = item.lastMessage?.takeIf { it.isNotBlank() } ?: "暫無訊息",
                color = BrandColors.TextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge is drawn only for positive counts; zero or negative counts show nothing.
        if (item.unreadCount > 0) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(BrandColors.Pink)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 99 are capped in the label; for example, 150 unread shows "99+",
                // while 99 shows "99".
                Text(
                    text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Full-screen thread view. Every piece of state comes from the caller and every action is handed
 * back through callbacks; only the scroll position is held here.
 */
@Composable
private fun ConversationScreen(
    title: String,
    messages: List<ChatMessageDto>,
    threadLoading: Boolean,
    loadingEarlier: Boolean,
    hasEarlier: Boolean,
    sending: Boolean,
    draft: String,
    threadError: String?,
    onBack: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onLoadEarlier: () -> Unit,
) {
    val listState = rememberLazyListState()
    // 最新訊息或鍵盤高度變動時，捲到最後一則訊息。
    val density = LocalDensity.current
    // Reading the IME inset here recomposes this function as the keyboard opens or closes, and the
    // value feeds the scroll effect below.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val lastMessageKey = messages.lastOrNull()?.idText
    // Keys are the id of the last message and the keyboard height. Prepending earlier messages
    // leaves the last id unchanged, so loading history does not jump to the bottom, while a new
    // message or keyboard change does.
    LaunchedEffect(lastMessageKey, imeBottom) {
        // Nothing to scroll to when the thread is empty.
        if (messages.isEmpty()) return@LaunchedEffect
        // The load-earlier row, when shown, sits before the messages at index 0.
        val lastIndex = messages.lastIndex + if (hasEarlier) 1 else 0
        listState.scrollToItem(lastIndex)
        // The first scroll is applied, the effect waits one frame for layout with the new sizes,
        // and the scroll is repeated so the last message stays in view after the viewport or item
        // heights change.
        withFrameNanos {}
        listState.scrollToItem(lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize().belowStatusBar(0)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = BrandColors.TextPrimary,
                )
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = BrandColors.TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // threadLoading is true only while loading with no messages yet, so a reload of a
        // non-empty thread keeps the messages visible.
        if (threadLoading) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header item exists only when hasEarlier is true, which is why the scroll
                // index above adds one in that case.
                if (hasEarlier) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            if (loadingEarlier) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = BrandColors.Purple, strokeWidth = 2.dp)
                            } else {
                                Text(
                                    text = "載入更早的訊息",
                                    color = BrandColors.Purple,
                                    fontSize = 13.sp,
                                    modifier = Modifier
                                        .clickable(onClick = onLoadEarlier)
                                        .padding(8.dp),
                                )
                            }
                        }
                    }
                }
                // Messages with a blank idText fall back to their hashCode as the key.
                items(
                    messages,
                    key = { it.idText.ifBlank { it.hashCode().toString() } },
                ) { message -> MessageBubble(message) }
            }
        }

        // Shown between the message list and the composer; a blank error is not drawn.
        threadError?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = BrandColors.Danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .windowInsetsPadding(
                    // 撰字欄自行避開鍵盤與系統導覽列。
                    WindowInsets.ime.union(WindowInsets.navigationBars),
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("輸入訊息") },
                maxLines = 4,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = BrandColors.SoftBg,
                    unfocusedContainerColor = BrandColors.SoftBg,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = BrandColors.Purple,
                ),
            )
            // Sending is enabled only for a non-blank draft and while no send is in progress;
            // during a send, a spinner replaces the send icon.
            IconButton(onClick = onSend, enabled = draft.isNotBlank() && !sending) {
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = BrandColors.Purple, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "發送",
                        tint = BrandColors.Purple,
                    )
                }
            }
        }
    }
}

/**
 * One chat bubble with its timestamp underneath.
 */
@Composable
private fun MessageBubble(message: ChatMessageDto) {
    // isOutgoing decides the side and the colours: outgoing messages sit on the right on purple
    // with white text, and the others sit on the left on white.
    val mine = message.isOutgoing
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Text(
            text = message.displayContent,
            color = if (mine) Color.White else BrandColors.TextPrimary,
            fontSize = 15.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (mine) BrandColors.Purple else Color.White)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Text(
            text = formatChatTime(message.createdAt),
            color = BrandColors.TextSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 2.dp),
        )
    }
}

/**
 * Centred message with one action button, used for the login prompt, the empty list and the
 * list-load error.
 */
@Composable
private fun PromptState(message: String, buttonText: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = message, color = BrandColors.TextSecondary, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        GradientButton(buttonText, onClick, modifier = Modifier.width(180.dp))
    }
}

/** 時戳：今天只秀時分，否則 MM-dd HH:mm；解析失敗則取前 16 字並把 T 換成空白。 */
private fun formatChatTime(raw: String?): String {
    // Null or blank input returns an empty string, so no time label text is shown.
    if (raw.isNullOrBlank()) return ""
    return try {
        // Instant.parse accepts only ISO-8601 instants with a trailing Z. An offset like +08:00 or
        // a timestamp without any zone throws and falls to the catch branch.
        val localTime = Instant.parse(raw).atZone(ZoneId.systemDefault())
        // LocalDate.now() uses the same system default zone as the conversion above, so "today" is
        // compared in one zone.
        val today = LocalDate.now()
        val formatter = if (localTime.toLocalDate() == today) clockFormatter else dayFormatter
        formatter.format(localTime)
    } catch (_: Exception) {
        // Any parse failure keeps the first 16 characters of the raw text; input shorter than 16
        // characters is returned whole, with T replaced by a space.
        raw.take(16).replace('T', ' ')
    }
}
