/*
 * Decodes a JSON runtime snapshot into projector state and checks whether the device confirmed a
 * sent frame. decode reads three colon-separated hex word lists, validates them and maps selected
 * words to fields. confirmsFrame compares those fields with the caller's previous sequence and a
 * hash from frameHash. Malformed input throws LanException with INVALID_RUNTIME.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class ProjectorNativeState(
    val mode: Long,
    val busy: Boolean,
    val sequence: Long,
    val complete: Long,
    val failed: Long,
    val hash: Long,
    val timedOut: Boolean,
    val receiving: Boolean,
    val command: Boolean,
    val wifiOwner: Long,
    val wifiFlags: Long,
    val networkOnline: Boolean,
) {
    /**
     * Mask 0x70 tests bits 4 to 6 of wifiFlags, so flags 0x10 alone make ready false.
     */
    val ready: Boolean get() = !busy && !receiving && !command && wifiOwner == 0L && (wifiFlags and 0x70L) == 0L

    fun confirmsFrame(previous: Long, expectedHash: Long): Boolean {
        // The sequence must equal previous plus one, wrapped to 32 bits: previous 0xFFFFFFFF
        // expects 0.
        return ready &&
            sequence == ((previous + 1L) and 0xFFFF_FFFFL) &&
            hash == expectedHash &&
            complete == sequence &&
            failed != sequence
    }

    companion object {
        fun decode(bytes: ByteArray): ProjectorNativeState {
            val root = LanJson.read(bytes, LanError.INVALID_RUNTIME) as? JsonObject
                ?: throw LanException(LanError.INVALID_RUNTIME)
            val ui = root.words("native_ui_v1", 10)
            val proj = root.words("projection_op_v1", 6)
            val wifi = root.words("wifi_op_v1", 8)
            // ui[1] must be 1 or 4, and every word read as a flag must be 0 or 1.
            if (ui[1] !in listOf(1L, 4L) || ui[3] > 1L || ui[9] > 1L ||
                proj.slice(3..5).any { it > 1L } || wifi[1] > 4L
            ) {
                throw LanException(LanError.INVALID_RUNTIME)
            }
            return ProjectorNativeState(
                mode = ui[1],
                busy = ui[3] == 1L,
                sequence = ui[4],
                complete = ui[5],
                failed = ui[6],
                hash = ui[7],
                timedOut = proj[3] == 1L,
                receiving = proj[4] == 1L,
                command = proj[5] == 1L,
                wifiOwner = wifi[1],
                wifiFlags = wifi[5],
                networkOnline = ui[9] == 1L,
            )
        }

        private fun JsonObject.words(name: String, count: Int): List<Long> {
            val value = (this[name] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?: throw LanException(LanError.INVALID_RUNTIME)
            val words = value.split(':')
            // With exactly eight hex digits per word, toLong(16) stays within 0..0xFFFFFFFF and
            // cannot fail.
            if (words.size != count || words.any { it.length != 8 || it.any { c -> c !in "0123456789abcdefABCDEF" } }) {
                throw LanException(LanError.INVALID_RUNTIME)
            }
            val parsed = words.map { it.toLong(16) }
            // The first word of each list must be 1.
            if (parsed.first() != 1L) throw LanException(LanError.INVALID_RUNTIME)
            return parsed
        }

        /**
         * 32-bit FNV-1a over each byte's unsigned() value, masked after every step; empty input
         * returns 2166136261.
         */
        fun frameHash(bytes: ByteArray): Long =
            bytes.fold(2_166_136_261L) { hash, byte ->
                ((hash xor byte.unsigned().toLong()) * 16_777_619L) and 0xFFFF_FFFFL
            }
    }
}
