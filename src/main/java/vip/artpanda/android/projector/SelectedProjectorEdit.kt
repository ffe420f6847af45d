/*
 * Carries a session string and a revision number for a selected projector edit.
 */
package vip.artpanda.android.projector

class SelectedProjectorEdit(
    internal val session: String,
    internal val revision: Long
)
