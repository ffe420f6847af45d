/*
 * Immutable shell UI state: the selected tab, which defaults to the projector, plus an optional
 * editor, picker session, opening flag and error.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionEditorController
import vip.artpanda.android.ui.MainTab

internal data class AppShellState(
    val selected: MainTab = MainTab.PROJECTOR,
    val editor: ProjectionEditorController? = null,
    val picker: ProjectionPickerSession? = null,
    val opening: Boolean = false,
    val error: String? = null,
)
