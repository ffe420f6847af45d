package vip.artpanda.android.support

/**
 * The type, width and height read from an image header before it is decoded.
 */
internal data class SupportImageBounds(val type: String, val width: Int, val height: Int)
