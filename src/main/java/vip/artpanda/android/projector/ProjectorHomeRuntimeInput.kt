/*
 * Holds one snapshot that ProjectorHomeRuntime.update reads. The defaults mean not blocked, with
 * no sheet, no power context and no saved plan.
 */
package vip.artpanda.android.projector

internal data class ProjectorHomeRuntimeInput(
    val accountSession: String,
    val ui: ProjectorHomeUiState,
    val foreground: Boolean,
    val blocked: Boolean = false,
    val sheetId: String? = null,
    val powerContext: PowerContext? = null,
    val history: ProjectorHomeHistory = ProjectorHomeHistory(),
    val reconnect: SavedReconnectState = SavedReconnectState(),
    val savedPlan: SavedReconnectPlan? = null,
    val lan: LanConnectionState = LanConnectionState()
)
