/*
 * Holds a network's saved and connected flags; forgotten means neither is set.
 */
package vip.artpanda.android.projector

internal data class WifiRemovalStatus(
    val saved: Boolean,
    val connected: Boolean,
) {
    val forgotten: Boolean
        get() = !saved && !connected
}
