/*
 * Checks that encoded bytes form a JPEG that a projector frame can use and throws
 * ProjectionRenderException with ENCODING_FAILED otherwise. It walks the marker segments after SOI
 * until the first start-of-scan, and an 8-bit baseline 640x480 frame header must come before that
 * scan.
 */
package vip.artpanda.android.projection

object ProjectionJpeg {
    fun requireDeviceFrame(bytes: ByteArray) {
        if (bytes.size < 16 || bytes.size > ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES) reject()

        fun at(index: Int): Int = bytes[index].toInt() and 0xff
        if (at(0) != 0xff || at(1) != 0xd8 || at(bytes.lastIndex - 1) != 0xff || at(bytes.lastIndex) != 0xd9) {
            reject()
        }

        var index = 2
        var baseline = false
        var scan = false
        val validSof = setOf(0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf)
        while (index < bytes.size - 2) {
            if (at(index) != 0xff) reject()
            while (index < bytes.size && at(index) == 0xff) index += 1
            if (index >= bytes.size) reject()
            val marker = at(index)
            index += 1
            when {
                marker == 0xd9 -> break
                // TEM and restart markers carry no length field, so the walk moves on to the next
                // marker.
                marker == 0x01 || marker in 0xd0..0xd7 -> continue
                marker == 0x00 -> reject()
                index + 1 >= bytes.size -> reject()
            }
            // The big-endian segment length counts its own two bytes but not the marker, e.g. 0x00
            // 0x11 means 17 bytes starting at index.
            val length = (at(index) shl 8) or at(index + 1)
            if (length < 2 || index + length > bytes.size) reject()
            if (marker in validSof) {
                // Only an 8-bit baseline frame of 640x480 is accepted.
                if (marker != 0xc0 ||
                    length < 8 ||
                    at(index + 2) != 8 ||
                    ((at(index + 3) shl 8) or at(index + 4)) != 480 ||
                    ((at(index + 5) shl 8) or at(index + 6)) != 640
                ) {
                    reject()
                }
                baseline = true
            }
            if (marker == 0xda) {
                scan = true
                break
            }
            index += length
        }
        // Hitting end of image or the end of the buffer without both an SOF0 header and a scan
        // header fails.
        if (!baseline || !scan) reject()
    }

    private fun reject(): Nothing =
        throw ProjectionRenderException(ProjectionRenderError.ENCODING_FAILED)
}
