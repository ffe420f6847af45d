/*
 * Pairs a decoded bitmap with its original width and height.
 */
package vip.artpanda.android.works

import android.graphics.Bitmap

data class DecodedProjectImage(
    val bitmap: Bitmap,
    val originalWidth: Int,
    val originalHeight: Int,
)
