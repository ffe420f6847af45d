/*
 * Renders a bottom sheet for email sign-in, registration and a two-step password reset, drawn from
 * an AuthUiState and reporting every user action through callbacks. EmailAuthSheet works out which
 * inputs to show from the mode and from whether a reset grant exists, and hands each input to
 * AuthFieldRow. AuthFieldRow forwards edits through onEdit and shows the validation message that
 * targets its own field. Keyboard actions pass focus from field to field through one shared map of
 * FocusRequesters and end in onSubmit. A clock that ticks each second drives the countdown on the
 * resend-code button, and ResetStep draws the two-step indicator shown in reset mode.
 */
package vip.artpanda.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import vip.artpanda.android.auth.AuthField
import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.auth.EmailMode
import java.time.Instant

/**
 * Field values, busy flags, errors and the resend deadline all come from state, and every change
 * leaves through a callback, so the caller must feed an updated state back for any edit to appear.
 * Only the password visibility toggles and the countdown clock are held locally.
 */
@Suppress("LongParameterList")
@Composable
fun EmailAuthSheet(
    state: AuthUiState,
    onClose: () -> Unit,
    onBack: () -> Unit,
    onMode: (EmailMode) -> Unit,
    onEdit: (AuthField, String) -> Unit,
    onCode: () -> Unit,
    onSubmit: () -> Unit
) {
    // The system back gesture closes the whole sheet rather than stepping back through modes; only
    // the header arrow calls onBack.
    BackHandler(onBack = onClose)
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    // One FocusRequester per AuthField entry, created once and kept across recompositions;
    // getValue below cannot miss because every entry has a key.
    val fieldFocus = remember { AuthField.entries.associateWith { FocusRequester() } }
    // Both visibility toggles fall back to hidden whenever the mode changes or the reset grant
    // appears or clears, so a revealed password is not carried into the next step.
    var showPassword by remember(state.mode, state.resetGrant) { mutableStateOf(false) }
    var showConfirmation by remember(state.mode, state.resetGrant) { mutableStateOf(false) }
    var clock by remember { mutableStateOf(Instant.now()) }
    // The loop restarts whenever resendAfter changes and then keeps updating clock every second
    // for as long as the sheet stays composed, including when no countdown is pending.
    LaunchedEffect(state.resendAfter) {
        while (true) {
            clock = Instant.now()
            delay(1_000)
        }
    }
    // When validation changes to a result that names a field, that field's input takes focus; a
    // null validation does nothing. Publishing an equal validation again does not rerun this
    // effect.
    LaunchedEffect(state.validation) {
        state.validation?.field?.let { fieldFocus[it]?.requestFocus() }
    }
    // A non-null reset grant marks the second reset step, where only the new password and its
    // confirmation are shown.
    val resetStep = state.resetGrant != null
    val registering = state.mode == EmailMode.REGISTER
    // Register and reset both need an emailed code; only sign-in goes straight from email to
    // password.
    val needsCode = state.mode != EmailMode.SIGN_IN
    val busy = state.busy != null
    // Bottom navigation-bar inset converted to dp; it becomes the sheet's bottom padding, capped
    // below.
    val imeBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Whole seconds left before a new code may be requested, never below zero. With resendAfter at
    // epoch second 1060 and clock at 1000 this gives 60; once clock passes 1060, or when
    // resendAfter is null, it is 0, which enables the resend button.
    val resendSeconds = state.resendAfter?.let {
        maxOf(0L, it.epochSecond - clock.epochSecond)
    } ?: 0L
    // Used with a null indication on the scrim, so tapping outside the sheet closes it without a
    // ripple.
    val closeScrim = remember { MutableInteractionSource() }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .testTag("login.sheet")
            .localizedSemantics {
                paneTitle = state.mode.title
            }
    ) {
        val maxHeight = this.maxHeight
        // The sheet takes a fixed share of about 69 percent of the available height; an 800dp
        // container gives a sheet of about 552dp.
        val sheetHeight = maxHeight * 0.69014084f
        // Bottom padding is the navigation-bar inset, but never more than the sheet height minus
        // 180dp and never negative. A 552dp sheet with a 48dp inset keeps 48dp, a 200dp sheet caps
        // it at 20dp, and a sheet under 180dp gets 0.
        val sheetBottom = imeBottom.coerceAtMost(maxOf(0.dp, sheetHeight - 180.dp))
        // Both helpers clear focus first, which drops the keyboard before the caller changes the
        // mode or closes the sheet.
        fun closeSheet() {
            focusManager.clearFocus()
            onClose()
        }
        fun back() {
            focusManager.clearFocus()
            onBack()
        }

        // The dim layer is composed before the sheet, so the sheet sits above it and only taps
        // outside the sheet reach its click handler.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = .34f))
                .clickable(interactionSource = closeScrim, indication = null, onClick = ::closeSheet)
        )

        // Header on top, a scrolling form in the middle and the submit button pinned at the
        // bottom, outside the scroll.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(sheetHeight)
                .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                .background(Color.White)
                .padding(bottom = sheetBottom)
        ) {
            // The back arrow is passed only outside sign-in mode; a null onBack leaves it out.
            FirstEditionSheetHeader(
                title = state.mode.title,
                onClose = ::closeSheet,
                onBack = if (state.mode != EmailMode.SIGN_IN) ::back else null,
                closeLabel = "关闭登录面板",
                backLabel = "返回上一步",
            )

            // weight(1f) gives the form whatever height the header and button leave and lets it
            // scroll when taller. recalculateWindowInsets makes the following imePadding measure
            // the keyboard against where this column actually sits, instead of the whole window.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .recalculateWindowInsets()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 8.dp)
            ) {
                // The step indicator shows only in reset mode: step one is active until a grant
                // exists, then step two takes over.
                if (state.mode == EmailMode.RESET) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ResetStep(1, "验证账号", !resetStep, Modifier.weight(1f))
                        HorizontalDivider(
                            Modifier.width(20.dp),
                            color = Color(0xffdedede)
                        )
                        ResetStep(2, "设置密码", resetStep, Modifier.weight(1f))
                    }
                }

                LocalizedText(
                    when {
                        // resetStep is tested first, so while a grant exists its text wins
                        // whatever the mode; the email is trimmed only for display.
                        resetStep -> "为 ${state.email.trim()} 设置新密码。"
                        state.mode == EmailMode.RESET -> "输入邮箱账号并获取验证码，验证后设置新密码。"
                        registering -> "验证邮箱并设置密码，创建你的账户。"
                        else -> "使用邮箱和密码登录 Artpanda。"
                    },
                    Modifier.padding(bottom = 20.dp),
                    color = ArtpandaColors.secondary,
                    fontSize = 14.sp
                )

                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xffdbdbdb))
                ) {
                    Column {
                        // The email row is hidden once a grant exists and shown in every other
                        // case, labelled as an account in reset mode. Its Next action jumps to the
                        // code field when a code is needed, otherwise to the password.
                        if (!resetStep) {
                            AuthFieldRow(
                                label = if (state.mode == EmailMode.RESET) "账号" else "邮箱",
                                value = state.email,
                                placeholder = if (state.mode == EmailMode.RESET) {
                                    "请输入邮箱账号"
                                } else {
                                    "请输入邮箱"
                                },
                                field = AuthField.EMAIL,
                                state = state,
                                focusRequester = fieldFocus.getValue(AuthField.EMAIL),
                                onEdit = onEdit,
                                keyboardType = KeyboardType.Email,
                                onNext = {
                                    fieldFocus
                                        .getValue(if (needsCode) AuthField.CODE else AuthField.PASSWORD)
                                        .requestFocus()
                                }
                            )
                            HorizontalDivider(
                                color = Color(0xffe6e6e6)
                            )
                        }

                        // The code row appears in register mode and in the first reset step.
                        if (needsCode && !resetStep) {
                            AuthFieldRow(
                                label = "验证码",
                                value = state.code,
                                placeholder = "6位验证码",
                                field = AuthField.CODE,
                                state = state,
                                focusRequester = fieldFocus.getValue(AuthField.CODE),
                                onEdit = onEdit,
                                keyboardType = KeyboardType.Number,
                                onNext = {
                                    if (registering) {
                                        // In register mode the code is followed by the password
                                        // fields; in reset step one the code is the last field, so
                                        // Next submits instead.
                                        fieldFocus.getValue(AuthField.PASSWORD).requestFocus()
                                    } else {
                                        focusManager.clearFocus()
                                        onSubmit()
                                    }
                                },
                                trailing = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        VerticalDivider(
                                            Modifier.height(24.dp),
                                            color = Color(0xffe6e6e6)
                                        )
                                        // Disabled while any request is running or while the
                                        // resend countdown is above zero.
                                        TextButton(
                                            onClick = {
                                                focusManager.clearFocus()
                                                onCode()
                                            },
                                            enabled = !busy && resendSeconds == 0L,
                                            contentPadding = PaddingValues(
                                                horizontal = 8.dp
                                            )
                                        ) {
                                            LocalizedText(
                                                when {
                                                    // Label priority: sending first, then the countdown,
                                                    // then first request versus resend depending on
                                                    // whether a challenge exists. With busy null and
                                                    // resendSeconds 42 the label reads as the 42-second
                                                    // countdown.
                                                    state.busy == "code" -> "发送中…"
                                                    resendSeconds > 0 -> "${resendSeconds}秒后重发"
                                                    state.challenge == null -> "获取验证码"
                                                    else -> "重新获取"
                                                },
                                                fontSize = 14.sp
                                            )
                                        }
                                    }
                                }
                            )
                            // A divider is drawn only when a password row follows; in reset step
                            // one the code row is the last row in the box.
                            if (registering) {
                                HorizontalDivider(color = Color(0xffe6e6e6))
                            }
                        }

                        // Shown in sign-in, in register and in reset step two; hidden in reset
                        // step one, where only email and code are asked for.
                        if (state.mode == EmailMode.SIGN_IN || registering || resetStep) {
                            AuthFieldRow(
                                label = if (resetStep) "新密码" else "密码",
                                value = state.password,
                                placeholder = when {
                                    resetStep -> "请输入新密码"
                                    registering -> "请设置密码"
                                    else -> "请输入密码"
                                },
                                field = AuthField.PASSWORD,
                                state = state,
                                focusRequester = fieldFocus.getValue(AuthField.PASSWORD),
                                onEdit = onEdit,
                                password = !showPassword,
                                keyboardType = KeyboardType.Password,
                                onNext = {
                                    if (registering || resetStep) {
                                        // In register mode and reset step two the confirmation
                                        // field follows; in sign-in the password is the last
                                        // field, so its action submits.
                                        fieldFocus.getValue(AuthField.CONFIRMATION).requestFocus()
                                    } else {
                                        focusManager.clearFocus()
                                        onSubmit()
                                    }
                                },
                                trailing = {
                                    IconButton(
                                        onClick = { showPassword = !showPassword },
                                    ) {
                                        LocalizedIcon(
                                            if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                            if (showPassword) "隐藏密码" else "显示密码",
                                            Modifier.size(22.dp)
                                        )
                                    }
                                }
                            )
                        }

                        // The confirmation row, with its leading divider, appears only where a new
                        // password is being set.
                        if (registering || resetStep) {
                            HorizontalDivider(color = Color(0xffe6e6e6))
                            AuthFieldRow(
                                label = "确认密码",
                                value = state.confirmation,
                                placeholder = if (resetStep) {
                                    "再次输入新密码"
                                } else {
                                    "请再次输入密码"
                                },
                                field = AuthField.CONFIRMATION,
                                state = state,
                                focusRequester = fieldFocus.getValue(AuthField.CONFIRMATION),
                                onEdit = onEdit,
                                password = !showConfirmation,
                                keyboardType = KeyboardType.Password,
                                onNext = {
                                    focusManager.clearFocus()
                                    onSubmit()
                                },
                                trailing = {
                                    IconButton(
                                        onClick = { showConfirmation = !showConfirmation },
                                    ) {
                                        LocalizedIcon(
                                            if (showConfirmation) {
                                                Icons.Outlined.VisibilityOff
                                            } else {
                                                Icons.Outlined.Visibility
                                            },
                                            if (showConfirmation) "隐藏确认密码" else "显示确认密码",
                                            Modifier.size(22.dp)
                                        )
                                    }
                                }
                            )
                        }
                    }
                }

                // The mode-switch links show only in sign-in and are disabled while a request
                // runs.
                if (state.mode == EmailMode.SIGN_IN) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(
                            onClick = {
                                focusManager.clearFocus()
                                onMode(EmailMode.REGISTER)
                            },
                            enabled = !busy
                        ) { LocalizedText("没有账户？立即注册") }
                        TextButton(
                            onClick = {
                                focusManager.clearFocus()
                                onMode(EmailMode.RESET)
                            },
                            enabled = !busy
                        ) { LocalizedText("忘记密码？") }
                    }
                }

                (state.error ?: state.status)?.let { message ->
                    AuthFeedback(
                        message = message,
                        isError = state.error != null,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }
            }

            // The button sits outside the scrolling column, so it stays visible however long the
            // form is. Any busy value disables it, but the spinner appears only for a submit.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    onSubmit()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 16.dp)
                    .heightIn(min = 50.dp)
                    .testTag("login.submit"),
                enabled = !busy,
                shape = RoundedCornerShape(50)
            ) {
                // busy holds a tag for the running request: "submit" shows the spinner here, and
                // "code" is handled by the resend label.
                if (state.busy == "submit") {
                    CircularProgressIndicator(
                        Modifier
                            .size(18.dp)
                            .padding(end = 4.dp),
                        Color.White,
                        strokeWidth = 2.dp
                    )
                }
                LocalizedText(
                    text = when {
                        // The busy label is checked first, then resetStep before mode, so reset
                        // step two reads as confirming the change rather than as the next step.
                        state.busy == "submit" -> "请稍候…"
                        resetStep -> "确认修改"
                        state.mode == EmailMode.RESET -> "下一步"
                        registering -> "注册并登录"
                        else -> "登录"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Draws one labelled input line with optional trailing content and, beneath it, the validation
 * message when state.validation targets this field. The text shown is always value, so typing
 * becomes visible only after onEdit leads the caller to publish a new state.
 */
@Composable
@Suppress("LongParameterList")
private fun AuthFieldRow(
    label: String,
    value: String,
    placeholder: String,
    field: AuthField,
    state: AuthUiState,
    focusRequester: FocusRequester,
    onEdit: (AuthField, String) -> Unit,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    onNext: () -> Unit,
    trailing: (@Composable () -> Unit)? = null
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LocalizedText(
                label,
                Modifier.widthIn(
                    min = when {
                        // The minimum label width depends on the mode: register and reset step two
                        // use 60dp, reset step one 45dp and sign-in 30dp, with a cap of 84dp and
                        // up to two lines. Register is tested before the grant, as in the sheet.
                        state.mode == EmailMode.REGISTER -> 60.dp
                        state.resetGrant != null -> 60.dp
                        state.mode == EmailMode.RESET -> 45.dp
                        else -> 30.dp
                    },
                    max = 84.dp
                ),
                fontSize = 15.sp,
                lineHeight = 18.sp,
                maxLines = 2
            )
            BasicTextField(
                value = value,
                onValueChange = { onEdit(field, it) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .focusRequester(focusRequester)
                    .testTag("login.${field.name.lowercase()}")
                    .localizedSemantics {
                        contentDescription = label
                        // Autofill hints: in sign-in the email counts as both username and email
                        // address and the password fields as an existing password; in other modes
                        // the password fields are marked as a new password. The code field gets no
                        // content type.
                        when (field) {
                            AuthField.EMAIL -> contentType =
                                if (state.mode == EmailMode.SIGN_IN) {
                                    ContentType.Username + ContentType.EmailAddress
                                } else {
                                    ContentType.EmailAddress
                                }
                            AuthField.PASSWORD, AuthField.CONFIRMATION -> contentType =
                                if (state.mode == EmailMode.SIGN_IN) {
                                    ContentType.Password
                                } else {
                                    ContentType.NewPassword
                                }
                            AuthField.CODE -> Unit
                        }
                    },
                enabled = state.busy == null,
                textStyle = TextStyle(
                    color = ArtpandaColors.text,
                    fontSize = 16.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = when {
                        // The confirmation field always uses Go, the password uses Go only in
                        // sign-in, where it comes last, and every other field uses Next. Both
                        // actions call the same onNext, so the caller's lambda decides whether to
                        // move focus or submit; the reset-step code field shows Next yet submits.
                        field == AuthField.CONFIRMATION -> ImeAction.Go
                        field == AuthField.PASSWORD && state.mode == EmailMode.SIGN_IN -> ImeAction.Go
                        else -> ImeAction.Next
                    }
                ),
                keyboardActions = KeyboardActions(
                    onNext = { onNext() },
                    onGo = { onNext() }
                ),
                singleLine = true,
                visualTransformation = if (password) {
                    // Callers pass the negation of their visibility toggle, so password true masks
                    // the text with dots.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(ArtpandaColors.text),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is layered under the input only while value is empty;
                        // inner() must still be called for the field to draw its text and cursor.
                        if (value.isEmpty()) {
                            LocalizedText(
                                placeholder,
                                color = Color(0xff757575),
                                fontSize = 16.sp,
                                maxLines = 1
                            )
                        }
                        inner()
                    }
                }
            )
            trailing?.invoke()
        }
        // A message shows only under the row whose field the current validation names; other rows
        // show nothing.
        state.validation?.takeIf { it.field == field }?.let { current ->
            LocalizedText(
                current.message,
                Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                color = ArtpandaColors.error,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Draws a numbered circle with a title: when active, a dark fill with white number and a bold
 * title; otherwise a white circle with a grey border and secondary-coloured text.
 */
@Composable
private fun ResetStep(
    number: Int,
    title: String,
    active: Boolean,
    modifier: Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(24.dp)
                .background(
                    if (active) Color(0xff1f1f1f) else Color.White,
                    CircleShape
                )
                .border(
                    width = 1.dp,
                    color = if (active) Color(0xff1f1f1f) else Color(0xffbdbdbd),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            LocalizedText(
                number.toString(),
                color = if (active) Color.White else ArtpandaColors.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        LocalizedText(
            title,
            color = if (active) ArtpandaColors.text else ArtpandaColors.secondary,
            fontSize = 13.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
