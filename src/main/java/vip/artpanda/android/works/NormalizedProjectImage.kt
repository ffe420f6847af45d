/*
 * Holds JPEG bytes with their pixel size, hashing the byte contents.
 */
package vip.artpanda.android.works

data class NormalizedProjectImage(val jpeg: ByteArray, val width: Int, val height: Int) {
    override fun hashCode(): Int = 31 * (31 * jpeg.contentHashCode() + width) + height
}
