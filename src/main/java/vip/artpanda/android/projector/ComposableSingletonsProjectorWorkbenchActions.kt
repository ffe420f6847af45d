package vip.artpanda.android.projector

import androidx.compose.runtime.Composable

// Slot that simply renders the content it is given.
internal val workbenchActionsSlot: @Composable (@Composable () -> Unit) -> Unit = { content -> content() }
