/*
 * Renders the support entry point: while the chat is closed, a draggable round button with an
 * unread dot; while it is shown, a full-screen chat with canned questions, the message timeline,
 * paging of older messages and a composer for text plus one picked image. Every part reads the
 * single SupportState collected from the controller and reports actions through controller
 * methods; nothing here changes that state directly. The controller learns through present whether
 * the chat is shown and the app is in the foreground, again on each change of either. The button's
 * position is read from and written to shared preferences and resolved against the current screen
 * bounds.
 */
package vip.artpanda.android.support

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import vip.artpanda.android.R

/**
 * The floating support button (draggable, its position kept normalised in preferences) and the
 * chat it opens: local answers, the message history with older pages, text and image messages.
 */
@Composable
fun SupportFeature(
    controller: SupportController,
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    val state by controller.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val files = remember(context) { SupportImageFiles(context.contentResolver) }
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Foreground means at least STARTED, so a stopped activity counts as background even while the
    // chat is open.
    val foreground = lifecycle.isAtLeast(Lifecycle.State.STARTED)
    val shown = visible && enabled
    // Keyed on controller, shown and foreground, so any change disposes the previous effect and
    // calls present again with the new pair.
    DisposableEffect(controller, shown, foreground) {
        controller.present(shown, foreground)
        SupportDisposeEffect(controller)
    }
    // When disabled, present has already been told that shown is false, and nothing is drawn.
    if (!enabled) return
    if (shown) {
        // System back closes the chat instead of leaving the screen, but only while the chat is
        // shown.
        BackHandler { onVisibleChange(false) }
        SupportChat(controller, state, files) { onVisibleChange(false) }
    } else {
        // The unread dot follows whether any staff reply is still unread.
        SupportButton(state.unreadReplies.isNotEmpty()) { onVisibleChange(true) }
    }
}

/**
 * Places the button by offset inside a full-size box: the stored coordinates are loaded from
 * preferences and resolved into the current bounds, a drag in progress shows its own live point,
 * and storePosition is handed to the drag handler to save a point to preferences and to stored.
 */
@Composable
private fun SupportButton(unread: Boolean, onOpen: () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Bounds are built from maxWidth and maxHeight as dp values, the same units the offset uses
    // below.
    val bounds = SupportBounds.forSize(maxWidth.value, maxHeight.value)
    val preferences = remember(context) { context.getSharedPreferences("app-preferences", Context.MODE_PRIVATE) }
    // -1 is what getFloat returns when no position has been saved yet; bounds.resolve turns the
    // pair into an on-screen point.
    var stored by remember { mutableStateOf(SupportPoint(preferences.getFloat("support_x", -1f), preferences.getFloat("support_y", -1f))) }
    val dragged = remember { mutableStateOf<SupportPoint?>(null) }
    // rememberUpdatedState lets the long-running pointerInput block read the latest point without
    // restarting; a drag in progress takes precedence over the stored point.
    val livePoint = rememberUpdatedState(dragged.value ?: bounds.resolve(stored.x, stored.y))
    // Also held as updated state, so the handler always calls the current lambda; apply() writes
    // both floats asynchronously.
    val storePosition = rememberUpdatedState { point: SupportPoint ->
        stored = point
        preferences.edit().putFloat("support_x", point.x).putFloat("support_y", point.y).apply()
    }
    // A new size (rotation, keyboard) drops a drag in progress; the stored ratios are kept.
    LaunchedEffect(bounds, SupportClearDraggedLambda(dragged))
    val point = livePoint.value
    // Offsets are in dp and the button is 60 dp square; pointerInput restarts when bounds or
    // density change, so the handler always works with the current limits.
    Box(
        Modifier.offset(point.x.dp, point.y.dp).size(60.dp)
            .pointerInput(bounds, density, SupportDragHandler(livePoint, dragged, bounds, storePosition, density))
            .testTag("support.button"),
    ) {
        Surface(onClick = onOpen, shape = CircleShape, color = Color.White, shadowElevation = 6.dp, modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.support_headset), stringResource(R.string.support_title), Modifier.size(28.dp), tint = SupportInk)
            }
        }
        if (unread) {
            // The label is resolved here because stringResource can't be called inside the
            // non-composable semantics block.
            val label = stringResource(R.string.support_unread_count)
            Box(
                Modifier.align(Alignment.TopEnd).size(14.dp).background(Color(0xFFE8333B), CircleShape)
                    .semantics { contentDescription = label }.testTag("support.unread"),
            )
        }
    }
}

/**
 * Full-screen chat: a header with refresh and close, then a lazy list of the fixed welcome item,
 * an older-messages button, a shared loader, the timeline and any load error, and the composer at
 * the bottom.
 */
@Composable
private fun SupportChat(controller: SupportController, state: SupportState, files: SupportImageFiles, onClose: () -> Unit) {
    // Uses the system photo picker; a cancelled pick returns a null uri and does nothing,
    // otherwise the controller receives a SupportSelectLambda over files and the uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) controller.attachImage(SupportSelectLambda(files, uri))
    }
    // safeDrawing insets and imePadding keep the header and the composer clear of the system bars
    // and the keyboard.
    Column(
        Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()
            .testTag("support.chat"),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Refresh is disabled while a load is running.
            TextButton(onClick = controller::refresh, enabled = !state.loading) { Text(stringResource(R.string.support_refresh), color = SupportInk) }
            Text(stringResource(R.string.support_title), Modifier.weight(1f), fontSize = 17.sp, color = SupportInk, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            IconButton(onClick = onClose, modifier = Modifier.testTag("support.close"), content = SupportScreensLambdas.closeIcon)
        }
        // A new local answer or message scrolls the newest entry into view; older pages don't.
        val list = rememberLazyListState()
        val newest = state.timeline.lastOrNull()?.key
        // Keyed on the last entry's key rather than the list size; the target index is the full
        // item count, which includes the welcome, paging and status items.
        LaunchedEffect(newest) { if (newest != null) list.animateScrollToItem(list.layoutInfo.totalItemsCount) }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The welcome item is always first and is not part of the timeline, so it shows even
            // when there are no messages.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Bubble(stringResource(R.string.support_welcome), staff = true)
                    Text(stringResource(R.string.support_intro), color = SupportSecondary, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((question, topic) in questions) {
                            // The text is resolved during composition because the chip's onClick
                            // can't call stringResource; the controller receives both the text and
                            // the topic.
                            val text = stringResource(question)
                            AssistChip(onClick = { controller.help(text, topic) }, label = { Text(text, fontSize = 12.sp) })
                        }
                    }
                }
            }
            // Shown only while the state reports older pages; disabled while one is loading.
            if (state.hasMore) item {
                TextButton(onClick = controller::loadMore, enabled = !state.loadingMore, modifier = Modifier.testTag("support.older")) {
                    Text(stringResource(R.string.support_older), color = SupportSecondary)
                }
            }
            // One spinner serves both a full load and the loading of older pages.
            if (state.loading || state.loadingMore) item { CircularProgressIndicator(Modifier.size(22.dp), color = SupportSecondary, strokeWidth = 2.dp) }
            // Keyed by entry key; an entry counts as unread when its remote message's key is in
            // unreadReplies, and local entries, which have no remote message, pass a null key.
            items(state.timeline, key = { it.key }) { entry -> ChatEntry(controller, entry, files, entry.remote?.key in state.unreadReplies) }
            state.loadError?.let { error ->
                item {
                    Column {
                        Text(stringResource(error.label), color = Color(0xFFE8333B), fontSize = 13.sp)
                        TextButton(onClick = controller::refresh, content = SupportScreensLambdas.retryLabel)
                    }
                }
            }
        }
        // The picker request is limited to images.
        Composer(controller, state) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}

/**
 * Draws one timeline entry: a local entry (no remote message) as the asked question followed by
 * the canned answer, a remote image as an image message, and any other remote message as a bubble
 * aligned by sender.
 */
@Composable
private fun ChatEntry(controller: SupportController, entry: SupportChatEntry, files: SupportImageFiles, unread: Boolean) {
    val message = entry.remote
    if (message == null) {
        // A local question: the asked text, then the answer for its topic.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Bubble(entry.question, staff = false)
            // An entry without a topic gets the generic no-answer text.
            Bubble(stringResource(entry.topic?.answer ?: R.string.support_no_answer), staff = true, label = stringResource(R.string.support_answer_label))
        }
        return
    }
    // A staff reply counts as read once it has been composed in the visible list.
    if (unread) LaunchedEffect(message.key) { controller.replyRead(message) }
    if (message.type == SupportMessageType.IMAGE) {
        // Image loading goes through the controller with a SupportDisplayLambda over files; the
        // read area modifier is left empty here.
        SupportImageMessage(message, { controller.loadImage(it, SupportDisplayLambda(files, it)) }, readArea = { Modifier })
    } else {
        // Staff messages carry the reply label; the user's own messages have none.
        Bubble(message.text, message.fromStaff, if (message.fromStaff) stringResource(R.string.support_reply_label) else null)
    }
}

/**
 * Staff bubbles align left and the user's align right, at most 280 dp wide; staff bubbles are
 * light grey with ink text, the user's are ink with white text, and an optional small label sits
 * above the text.
 */
@Composable
private fun Bubble(text: String, staff: Boolean, label: String? = null) = Box(
    Modifier.fillMaxWidth(),
    contentAlignment = if (staff) Alignment.CenterStart else Alignment.CenterEnd,
) {
    Column(
        Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(17.dp))
            .background(if (staff) Color(0xFFF4F4F4) else SupportInk).padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        label?.let { Text(it, color = SupportSecondary, fontSize = 11.sp) }
        Text(text, color = if (staff) SupportInk else Color.White, fontSize = 15.sp)
    }
}

/**
 * Bottom composer: a preview of the attached image with a remove button, a preparing note, one
 * error line, then the picker, the text field and the send button, each enabled from its own state
 * flag.
 */
@Composable
private fun Composer(controller: SupportController, state: SupportState, onPick: () -> Unit) = Column(
    Modifier.fillMaxWidth().padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    state.attachment?.let { draft ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(draft.preview.asImageBitmap(), stringResource(R.string.support_image_selected), Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            // Removing the attachment is possible only while canAttach is true.
            IconButton(onClick = controller::discardImage, enabled = state.canAttach, content = SupportScreensLambdas.removeImageIcon)
        }
    }
    if (state.preparingImage) Text(stringResource(R.string.support_image_preparing), color = SupportSecondary, fontSize = 12.sp)
    // Only one error shows at a time: the daily image limit first, then rate limiting, then the
    // last send error.
    val error = when {
        state.imageLimitReached -> SupportError.IMAGE_DAILY_LIMIT
        state.rateLimited -> SupportError.RATE_LIMITED
        else -> state.sendError
    }
    error?.let { Text(stringResource(it.label), color = Color(0xFFE8333B), fontSize = 13.sp, modifier = Modifier.testTag("support.error")) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        IconButton(onClick = onPick, enabled = state.canPickImage) {
            Icon(Icons.Outlined.AddPhotoAlternate, stringResource(R.string.support_image_attach), tint = SupportInk)
        }
        // Typing is disabled until the chat is ready and while a send is running; each edit goes
        // to changeDraft.
        OutlinedTextField(
            state.draft, controller::changeDraft, Modifier.weight(1f).testTag("support.input"),
            enabled = state.ready && !state.sending,
            label = { Text(stringResource(R.string.support_input_label)) },
            placeholder = { Text(stringResource(R.string.support_placeholder)) },
        )
        Button(onClick = controller::send, enabled = state.canSend, modifier = Modifier.testTag("support.send")) {
            // The label follows what will be sent: a sending label while busy, a send icon for
            // text only, a combined label for text plus image, and an image-only label when the
            // draft is blank.
            when {
                state.sending -> Text(stringResource(R.string.support_sending))
                state.attachment == null -> Icon(Icons.AutoMirrored.Outlined.Send, null)
                state.draft.isNotBlank() -> Text(stringResource(R.string.support_send_with_image))
                else -> Text(stringResource(R.string.support_image_send))
            }
        }
    }
}

/**
 * Canned questions shown as chips, each paired with its topic; POWER has an answer below but no
 * chip here.
 */
private val questions = listOf(
    R.string.support_question_connection to SupportTopic.CONNECTION,
    R.string.support_question_wifi to SupportTopic.WIFI,
    R.string.support_question_projection to SupportTopic.PROJECTION,
)

/**
 * Maps each topic to its canned answer; the when has no else, so adding a topic won't compile
 * until it is mapped here.
 */
private val SupportTopic.answer: Int
    @StringRes get() = when (this) {
        SupportTopic.CONNECTION -> R.string.support_answer_connection
        SupportTopic.WIFI -> R.string.support_answer_wifi
        SupportTopic.POWER -> R.string.support_answer_power
        SupportTopic.PROJECTION -> R.string.support_answer_projection
    }

/**
 * Maps each error to its string in the same exhaustive way; IMAGE_DAILY_LIMIT and RATE_LIMITED can
 * also come from state flags in Composer.
 */
private val SupportError.label: Int
    @StringRes get() = when (this) {
        SupportError.NETWORK -> R.string.support_error_network
        SupportError.TIMEOUT -> R.string.support_error_timeout
        SupportError.RATE_LIMITED -> R.string.support_error_rate
        SupportError.ACCOUNT -> R.string.support_error_account
        SupportError.CONFLICT -> R.string.support_error_conflict
        SupportError.INVALID_RESPONSE -> R.string.support_error_response
        SupportError.STORAGE -> R.string.support_error_storage
        SupportError.UNAVAILABLE -> R.string.support_error_unavailable
        SupportError.IMAGE_TOO_LARGE -> R.string.support_image_too_large
        SupportError.IMAGE_FORMAT -> R.string.support_image_format
        SupportError.IMAGE_INVALID -> R.string.support_image_invalid
        SupportError.IMAGE_CONFLICT -> R.string.support_image_conflict
        SupportError.IMAGE_DAILY_LIMIT -> R.string.support_image_daily_limit
    }
