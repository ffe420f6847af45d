package vip.artpanda.android.projector

/**
 * HotspotPresentation maps each phase to its own title.
 */
internal enum class HotspotPhase {
    IDLE, SELECTING, JOINING, VERIFYING, JOINED, UNAVAILABLE, SEARCH_FAILED, FAILED
}
