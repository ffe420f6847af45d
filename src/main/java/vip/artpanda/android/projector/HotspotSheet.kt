package vip.artpanda.android.projector

/**
 * Which hotspot sheet is shown.
 */
private enum class HotspotSheet { MANUAL, SWITCH, SCAN }
