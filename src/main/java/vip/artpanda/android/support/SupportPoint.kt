package vip.artpanda.android.support

/** A position of the floating support button, in dp (or 0..1 once normalised). */
data class SupportPoint(val x: Float, val y: Float)
