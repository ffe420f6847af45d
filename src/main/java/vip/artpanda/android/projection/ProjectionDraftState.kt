/*
 * A snapshot of an owner's draft values, with undo and redo depths, unsaved changes and the last
 * write's failure.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.works.ProjectOwner

data class ProjectionDraftState(
    val owner: ProjectOwner,
    val values: ProjectionDraftValues,
    val undoCount: Int = 0,
    val redoCount: Int = 0,
    val dirty: Boolean = false,
    val writeFailed: Boolean = false,
) {
    /**
     * Undo and redo are available whenever their stack depth is positive.
     */
    val canUndo: Boolean get() = undoCount > 0
    val canRedo: Boolean get() = redoCount > 0
}
