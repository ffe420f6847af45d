package vip.artpanda.android.support

/**
 * Private, so visible only within this file.
 */
private data class SupportImageBounds(val type: String, val width: Int, val height: Int)
