package vip.artpanda.android.projector

/** Current frame facts used to open and recheck the settings sheet. */
data class WorkbenchSettingsInput(
    val accountSession: String,
    val ui: WorkbenchUiState,
    val foreground: Boolean,
    val blocked: Boolean = false,
)
