/*
 * Suspending contract that turns an artwork source plus an effect into a Bitmap.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap

internal interface ProjectionArtworkPreparation {
    suspend fun image(
        source: ProjectionArtworkSource,
        effect: ProjectionArtworkEffect
    ): Bitmap
}
