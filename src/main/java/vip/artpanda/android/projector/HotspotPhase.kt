/*
 * Hotspot join phases; HotspotPresentation maps each one to a title and detail.
 */
package vip.artpanda.android.projector

enum class HotspotPhase {
    IDLE, SELECTING, JOINING, VERIFYING, JOINED, UNAVAILABLE, SEARCH_FAILED, FAILED
}
