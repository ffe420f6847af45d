/*
 * Decides whether PNG, WebP or JPEG bytes hold exactly one frame by walking each format's chunk or
 * segment layout. singleFrame picks a walker by MIME type. Each walker reads big- or little-endian
 * integers through u8, u16 and u32, matches ASCII chunk names with tag, and returns false as soon
 * as the structure is inconsistent. Reads past the array end throw IllegalArgumentException from
 * u32's require or IndexOutOfBoundsException from array access, and singleFrame turns both into
 * false. A JPEG with an MPF segment must also declare a single image.
 */
package vip.artpanda.android.inspiration

object InspirationImageContainer {
    // Reports whether the encoded image holds exactly one frame; malformed data counts as not single-frame.
    fun singleFrame(bytes: ByteArray, mime: String): Boolean = try {
        // Any MIME type other than these three is rejected.
        when (mime) {
            "image/jpeg" -> jpeg(bytes)
            "image/webp" -> webp(bytes)
            "image/png" -> png(bytes)
            else -> false
        }
    } catch (_: IllegalArgumentException) {
        false
    } catch (_: IndexOutOfBoundsException) {
        false
    }

    private fun u8(bytes: ByteArray, at: Int): Int = bytes[at].toInt() and 0xFF
    /**
     * There is no bounds check here, so an out-of-range read throws from the array access; bytes
     * 01 02 give 0x0102 big-endian and 0x0201 little-endian.
     */
    private fun u16(bytes: ByteArray, at: Int, little: Boolean = false): Int =
        if (little) u8(bytes, at) or (u8(bytes, at + 1) shl 8) else (u8(bytes, at) shl 8) or u8(bytes, at + 1)

    private fun u32(bytes: ByteArray, at: Int, little: Boolean = false): Long {
        // Widening to Long keeps at + 4 from overflowing when at is near Int.MAX_VALUE.
        require(at >= 0 && at.toLong() + 4 <= bytes.size)
        // Each step shifts the value left 8 bits; little-endian reads from index 3 down to 0, so
        // 01 00 00 00 gives 1.
        return (0..3).fold(0L) { value, index ->
            val byte = u8(bytes, at + if (little) 3 - index else index).toLong()
            (value shl 8) or byte
        }
    }

    /**
     * Out-of-range positions return false instead of throwing, and each byte is compared with the
     * character code.
     */
    private fun ByteArray.tag(at: Int, value: String): Boolean =
        at >= 0 && at.toLong() + value.length <= size &&
            value.indices.all { u8(this, at + it) == value[it].code }

    private fun png(data: ByteArray): Boolean {
        if (data.size < 8 || !data.copyOfRange(0, 8).contentEquals(
                byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10),
            )
        ) {
            return false
        }
        // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so it spans
        // length + 12 bytes; an IEND with length 0 at offset 100 ends at 112.
        var offset = 8
        var frames: Long? = null
        var frameControls = 0
        while (offset + 12L <= data.size) {
            val length = u32(data, offset)
            val next = offset + 12L + length
            if (next > data.size) return false
            when {
                data.tag(offset + 4, "acTL") -> {
                    // acTL may appear only once with 8 data bytes, and its first field, the frame
                    // count, must be 1.
                    if (frames != null || length != 8L) return false
                    frames = u32(data, offset + 8)
                    if (frames != 1L) return false
                }
                data.tag(offset + 4, "fcTL") -> {
                    // At most one fcTL of 26 bytes is allowed.
                    if (length != 26L || ++frameControls > 1) return false
                }
                // IEND is accepted for a plain image with no acTL or fcTL, or for one declared
                // frame with exactly one fcTL; running out of data before IEND falls through to
                // false.
                data.tag(offset + 4, "IEND") -> return length == 0L &&
                    (frames == null && frameControls == 0 || frames == 1L && frameControls == 1)
            }
            // next does not exceed data.size here, so it fits in an Int.
            offset = next.toInt()
        }
        return false
    }

    private fun webp(data: ByteArray): Boolean {
        if (!data.tag(0, "RIFF") || !data.tag(8, "WEBP")) return false
        // The RIFF size counts the bytes after the first 8, so a size of 100 requires a 108-byte
        // array.
        val end = 8L + u32(data, 4, little = true)
        if (end != data.size.toLong()) return false
        var offset = 12
        var animated = false
        var anim = false
        var frames = 0
        var stills = 0
        while (offset + 8L <= end) {
            val length = u32(data, offset + 4, little = true)
            // Chunks are padded to an even length.
            val next = offset + 8L + length + (length and 1)
            // A 5-byte chunk at offset 12 ends at 12 + 8 + 5 + 1 = 26.
            if (next > end) return false
            when {
                data.tag(offset, "VP8X") -> {
                    if (length != 10L) return false
                    // Bit value 2 of the first VP8X payload byte sets animated; without VP8X the
                    // file is treated as still.
                    animated = (u8(data, offset + 8) and 2) != 0
                }
                data.tag(offset, "ANIM") -> {
                    if (length != 6L || anim) return false
                    anim = true
                }
                data.tag(offset, "ANMF") -> {
                    if (length < 16L || ++frames > 1) return false
                }
                data.tag(offset, "VP8 ") || data.tag(offset, "VP8L") -> {
                    if (++stills > 1) return false
                }
            }
            offset = next.toInt()
        }
        // The walk must land exactly on end. An animated file needs ANIM, one ANMF and no
        // top-level bitstream, and a still one needs one bitstream chunk and neither ANIM nor
        // ANMF.
        return offset.toLong() == end && if (animated) anim && frames == 1 && stills == 0 else !anim && frames == 0 && stills == 1
    }

    @Suppress("LoopWithTooManyJumpStatements")
    private fun jpeg(data: ByteArray): Boolean {
        // The data must start with the FF D8 marker pair.
        if (data.size < 4 || u8(data, 0) != 0xFF || u8(data, 1) != 0xD8) return false
        var offset = 2
        while (offset < data.size) {
            if (u8(data, offset++) != 0xFF) return false
            // Repeated FF fill bytes before a marker code are skipped.
            while (offset < data.size && u8(data, offset) == 0xFF) offset++
            if (offset >= data.size) return false
            val marker = u8(data, offset++)
            // Segments are checked only up to EOI or the start of scan; the data after that is not
            // examined.
            if (marker == 0xD9 || marker == 0xDA) return true
            // Markers without a length field.
            if (marker in 0xD0..0xD7 || marker == 0x01) continue
            val segment = offset
            // The big-endian length includes its own two bytes, so a length of 16 at segment 20
            // moves to 36; a length below 2 could not advance.
            val length = u16(data, offset)
            offset += length
            if (length < 2 || offset > data.size) return false
            // The TIFF header follows the two length bytes and the four identifier bytes, at
            // segment + 6.
            if (marker == 0xE2 && data.tag(segment + 2, "MPF\u0000") &&
                !singleMpf(data, segment + 6, offset)
            ) {
                return false
            }
        }
        return false
    }

    private fun singleMpf(data: ByteArray, base: Int, end: Int): Boolean {
        // Eight bytes hold the byte-order mark, the value 42 and the IFD offset.
        if (base + 8 > end) return false
        val little = data.tag(base, "II")
        if (!little && !data.tag(base, "MM") || u16(data, base + 2, little) != 42) return false
        // The IFD offset is relative to base and is kept as Long so a huge offset cannot overflow.
        val ifd = base + u32(data, base + 4, little)
        if (ifd < base + 8 || ifd.toLong() + 2 > end) return false
        val entries = u16(data, ifd.toInt(), little)
        // Each entry takes 12 bytes, plus a 4-byte next-IFD offset, so 3 entries need 2 + 36 + 4 =
        // 42 bytes.
        if (ifd + 2 + entries * 12L + 4 > end) return false
        repeat(entries) { index ->
            val entry = ifd.toInt() + 2 + index * 12
            // Entry counting the images stored in the file.
            if (u16(data, entry, little) == 0xB001) {
                // The entry must have TIFF type 4, a count of 1 and the value 1.
                return u16(data, entry + 2, little) == 4 && u32(data, entry + 4, little) == 1L &&
                    u32(data, entry + 8, little) == 1L
            }
        }
        // An MPF directory without that entry is rejected.
        return false
    }
}
