/*
 * Draws the account-deletion bottom sheet entirely from an AccountDeletionState and passes user
 * actions to the caller's callbacks. The sheet has three modes: identity verification,
 * confirmation of a prepared deletion, and a status page. A statusPage flag computed from state
 * decides which of these is shown. The session, prepared, receipt and record parts of the state
 * supply the text and pick which buttons appear. Only the typed password lives inside the
 * composable. A private button helper, an instant formatter and a DeletionIssue-to-string mapping
 * support the sheet.
 */
package vip.artpanda.android.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import vip.artpanda.android.R
import vip.artpanda.android.auth.AccountDeletionState
import vip.artpanda.android.auth.DeletionIssue
import vip.artpanda.android.ui.ArtpandaColors

/**
 * Holds no deletion logic of its own: every transition happens in the caller, which recomposes
 * this sheet with a new state. The one exception is the password draft, which stays local.
 */
@Composable
fun AccountDeletionSheet(
    state: AccountDeletionState,
    onPassword: (String) -> Unit,
    onGoogle: () -> Unit,
    onConfirm: () -> Unit,
    onQuery: () -> Unit,
    onRestart: () -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    // Keying remember on the session id and prepared value throws the draft away whenever either
    // changes. A password typed for one session therefore never carries into a new session or past
    // a completed preparation.
    var password by remember(state.session?.id, state.prepared) { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Takes the first configured locale; it is used only to format the confirm-before and
    // expected-completion instants.
    val locale = LocalConfiguration.current.locales[0]
    val receipt = state.receipt
    // The status page covers a submitted request, or the case where nothing is left to verify.
    val statusPage = state.record != null && receipt?.status != "prepared" || state.session == null && state.prepared == null
    // On the status page onBack is passed as null instead of the callback. Both close and back are
    // disabled while a request is in flight.
    PersonalBottomSheet(
        title = stringResource(R.string.deletion_title),
        onClose = onClose,
        onBack = onBack.takeIf { !statusPage },
        enabled = !state.busy,
    ) {
        // imePadding sits before verticalScroll, so the keyboard inset shrinks the scroll
        // viewport. The password field and buttons can then be scrolled above the keyboard.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The icon is decorative, so its null description keeps screen readers from announcing
            // it.
            Icon(
                Icons.Outlined.PersonRemove,
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally).size(54.dp),
                tint = ArtpandaColors.destructive,
            )
            // The headline follows receipt status first. For any other status it falls back on the
            // mode; for example, no receipt, no session and nothing prepared makes statusPage
            // true, which shows the checking text.
            Text(
                text = when (receipt?.status) {
                    "completed" -> stringResource(R.string.deletion_completed)
                    "pending" -> stringResource(R.string.deletion_pending)
                    "expired" -> stringResource(R.string.deletion_expired_title)
                    else -> if (statusPage) stringResource(R.string.deletion_checking) else stringResource(R.string.deletion_irreversible)
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The scope and preserved-data explanations appear only before a request is submitted,
            // in both the verification and confirmation steps.
            if (!statusPage) {
                Text(stringResource(R.string.deletion_scope), color = ArtpandaColors.secondary, fontSize = 14.sp, lineHeight = 22.sp)
                Text(stringResource(R.string.deletion_preserved), color = ArtpandaColors.secondary, fontSize = 14.sp, lineHeight = 22.sp)
            }
            // Preparation details appear only outside the status page. For the window text, a
            // 61-second completion window becomes (61 + 59) / 60 = 2 minutes and 60 seconds stays
            // 1.
            state.prepared?.takeUnless { statusPage }?.let { prepared ->
                Text(prepared.notice, fontSize = 14.sp, lineHeight = 22.sp)
                // A null or blank retention notice is skipped rather than rendered as an empty
                // line.
                prepared.retentionNotice?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp, lineHeight = 21.sp) }
                // Completion window rounded up to whole minutes.
                Text(
                    stringResource(R.string.deletion_window, (prepared.completionWindowSeconds + 59) / 60),
                    fontSize = 13.sp,
                )
                // confirmBefore is an ISO-8601 instant string, rendered in the device's time zone
                // by formatTime.
                Text(
                    stringResource(R.string.deletion_deadline, prepared.confirmBefore.formatTime(locale)),
                    fontSize = 13.sp,
                )
                Text(stringResource(R.string.deletion_final_notice), color = ArtpandaColors.destructive, fontSize = 14.sp)
            }
            if (statusPage) {
                // The polite live region lets accessibility services announce the server message
                // when it changes, without interrupting other speech.
                receipt?.let { receipt ->
                    Text(
                        receipt.message,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    // The expected-completion time is shown only while the receipt is pending,
                    // even if the server sends it with other statuses.
                    receipt.expectedCompletionAt?.takeIf { receipt.status == "pending" }?.let { expected ->
                        Text(stringResource(R.string.deletion_expected, expected.formatTime(locale)), fontSize = 13.sp)
                    }
                    // This manual-revocation hint depends only on the exact nextAction string from
                    // the receipt.
                    if (receipt.nextAction == "REVOKE_APPLE_IN_SETTINGS") {
                        Text(stringResource(R.string.deletion_apple_manual), fontSize = 14.sp)
                    }
                }
                // A null receipt or accepted flag counts as not accepted. Once accepted, the line
                // reports whether the record marks local cleanup as finished.
                if (receipt?.accepted == true) {
                    Text(
                        stringResource(if (state.record?.localCleanupComplete == true) R.string.deletion_local_done else R.string.deletion_local_waiting),
                        fontSize = 13.sp,
                    )
                }
            }
            // The verification prompt appears only before preparation. Only email sessions get a
            // password field; Google verification needs no input here.
            if (state.prepared == null && !statusPage) {
                Text(stringResource(R.string.deletion_verify), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (state.session?.provider == "email") {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        label = { Text(stringResource(R.string.deletion_password)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
            }
            // An issue is shown in every mode. The assertive live region interrupts speech because
            // these are failures the user must act on.
            state.issue?.let { issue ->
                Text(
                    stringResource(issue.messageRes),
                    color = ArtpandaColors.destructive,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                )
            }
            // The spinner row sits alongside the buttons, which stay visible but disabled through
            // their busy checks.
            if (state.busy) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.deletion_working))
                }
            }
            // Only one primary action is shown, in priority order: confirm, restart, status query,
            // then verification. Focus is cleared before confirming so the keyboard closes.
            if (state.canConfirm) {
                DeletionButton(
                    stringResource(R.string.deletion_confirm),
                    !state.busy,
                    destructive = true,
                ) {
                    focus.clearFocus()
                    onConfirm()
                }
            } else if (state.canRestart) {
                DeletionButton(
                    stringResource(R.string.deletion_restart),
                    !state.busy,
                    destructive = false,
                    onClick = onRestart,
                )
            } else if (statusPage) {
                // The query button disappears only when the server reports completed and local
                // cleanup is also done; any other combination leaves a way to refresh.
                if (receipt?.status != "completed" || state.record?.localCleanupComplete != true) {
                    DeletionButton(
                        stringResource(R.string.deletion_query),
                        !state.busy,
                        destructive = false,
                        onClick = onQuery,
                    )
                }
            } else {
                if (state.prepared == null) {
                    val provider = state.session?.provider
                    // Only email and Google sessions can verify here; any other or missing
                    // provider gets the unsupported message. For email the button stays disabled
                    // until a password is typed.
                    if (provider == "email" || provider == "google") {
                        DeletionButton(
                            stringResource(
                                if (provider == "google") R.string.deletion_google else R.string.deletion_password_verify,
                            ),
                            !state.busy && (provider != "email" || password.isNotEmpty()),
                            destructive = false,
                        ) {
                            focus.clearFocus()
                            if (provider == "google") {
                                onGoogle()
                            } else {
                                // The password is copied before the state is cleared, because
                                // password reads the delegated state and would be empty after the
                                // reset. The field is emptied before the callback receives the
                                // proof.
                                val proof = password
                                password = ""
                                onPassword(proof)
                            }
                        }
                    } else {
                        Text(stringResource(R.string.deletion_error_unsupported), color = ArtpandaColors.destructive, fontSize = 13.sp)
                    }
                    // This reminder to use the original sign-in method shows for every provider,
                    // including unsupported ones.
                    Text(stringResource(R.string.deletion_original_login), color = ArtpandaColors.destructive, fontSize = 13.sp, lineHeight = 21.sp)
                }
            }
            // A secondary exit appears once a deletion is prepared or on the status page. It reads
            // cancel during confirmation and close on the status page, and both labels call
            // onClose.
            if (state.prepared != null || statusPage) {
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(50),
                ) { Text(stringResource(if (statusPage) R.string.deletion_close else R.string.deletion_cancel)) }
            }
        }
    }
}

/**
 * A full-width pill button that uses the destructive color for the irreversible action and the
 * text color otherwise.
 */
@Composable
private fun DeletionButton(
    label: String,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (destructive) ArtpandaColors.destructive else ArtpandaColors.text,
        ),
    ) {
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
    }
}

/**
 * Parses the receiver with Instant.parse, so it must be an ISO-8601 instant such as
 * 2000-01-01T00:00:00Z. It then formats that instant in the medium localized style for the given
 * locale and the device's default time zone.
 */
private fun String.formatTime(locale: Locale): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withLocale(locale)
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(this))

/**
 * As a value-producing when with no else branch, this compiles only while it names every
 * DeletionIssue value.
 */
private val DeletionIssue.messageRes: Int
    get() = when (this) {
        DeletionIssue.NETWORK -> R.string.deletion_error_network
        DeletionIssue.VERIFICATION -> R.string.deletion_error_verification
        DeletionIssue.MISMATCH -> R.string.deletion_error_mismatch
        DeletionIssue.SESSION -> R.string.deletion_error_session
        DeletionIssue.EXPIRED -> R.string.deletion_error_expired
        DeletionIssue.STORAGE -> R.string.deletion_error_storage
        DeletionIssue.INVALID -> R.string.deletion_error_invalid
        DeletionIssue.UNCERTAIN -> R.string.deletion_error_uncertain
        DeletionIssue.CLEANUP -> R.string.deletion_error_cleanup
        // This reuses the string that the verification step shows directly for unsupported
        // providers.
        DeletionIssue.UNSUPPORTED -> R.string.deletion_error_unsupported
        DeletionIssue.TOKEN -> R.string.deletion_error_token
        DeletionIssue.RATE_LIMIT -> R.string.deletion_error_rate
        DeletionIssue.DEVICE_UPDATE -> R.string.deletion_error_device_update
    }
