/*
 * Immutable snapshot of session, UI state, power context and visibility flags.
 */
package vip.artpanda.android.projector

data class WorkbenchInteractionInput(val accountSession: String, val ui: WorkbenchUiState, val powerContext: PowerContext?, val foreground: Boolean, val blocked: Boolean = false)
