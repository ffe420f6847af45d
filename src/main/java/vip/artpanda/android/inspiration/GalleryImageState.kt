package vip.artpanda.android.inspiration

import android.graphics.Bitmap

/**
 * Private at top level, so only code in this file can create it.
 */
private data class GalleryImageState(
    val image: Bitmap? = null,
    val identity: String = "",
    val failed: Boolean = false,
)
