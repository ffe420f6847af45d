/*
 * Pairs a bitmap with an optional layer kind and original size, defaulting to the bitmap's.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap

data class ProjectionRasterLayer(
    val kind: ProjectionLayerKind?,
    val bitmap: Bitmap,
    val originalWidth: Int = bitmap.width,
    val originalHeight: Int = bitmap.height,
)
