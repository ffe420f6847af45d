/*
 * Describes one image piece: its sequence index, starting byte offset and byte length.
 */
package vip.artpanda.android.projector

internal data class ImageChunk(val index: Int, val offset: Int, val size: Int)
