/*
 * Declares two constants, HOTSPOT and BLUETOOTH; ordinals follow declaration order, so HOTSPOT is
 * 0.
 */
package vip.artpanda.android.projector

enum class ProjectorHomeMode {
    HOTSPOT,
    BLUETOOTH,
}
