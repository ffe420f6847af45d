/*
 * Each lambda is a single top-level value with a RowScope receiver, so callers can pass the same
 * instance as a button's content slot.
 */
package vip.artpanda.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared text-button content for the email auth sheet.
internal val createAccountButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("创建账户", fontSize = 14.sp)
}

/**
 * It uses the same 14 sp as the create-account label, so the two links match.
 */
internal val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = {
    LocalizedText("忘记密码？", fontSize = 14.sp)
}
