/*
 * Checks a firmware package image against a release record and a target device, throwing
 * FirmwarePackageException with a failure kind at the first check that fails. validate checks the
 * release, then calls verify, then requires the device's release number, layout and chip to appear
 * in lists from the signed metadata. verify runs a fixed sequence of checks: size and SHA-256
 * against the release info, the header, the board name, seven partition entries, two header CRCs,
 * the signature block at offset 320, an RSA signature, and a hash of the image with its CRC and
 * signature regions zeroed. The key comes from the constructor or, with no argument, from a lazily
 * built RSA key.
 */
package vip.artpanda.android.firmware

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.zip.CRC32
import kotlinx.serialization.Serializable

class FirmwarePackageValidator(private val publicKey: PublicKey) {
    /**
     * The no-argument form uses hardwarePublicKey, so the key is built on first construction.
     */
    constructor() : this(hardwarePublicKey)

    /**
     * Returns normally only if the release checks pass for this layout, verify accepts the image,
     * and all three device values are listed in the returned Approval.
     */
    fun validate(data: ByteArray, release: FirmwareRelease, device: FirmwareDevice) {
        release.validate(device.layout)
        val approval = verify(data, release)
        if (device.firmware.releaseNumber !in approval.f ||
            device.layout !in approval.l ||
            device.chip !in approval.c
        ) {
            throw FirmwarePackageException(FirmwarePackageFailure.COMPATIBILITY)
        }
    }

    /**
     * Decoded from the metadata JSON only after the RSA signature over it has been verified; every
     * field is then cross-checked in verify.
     */
    @Serializable
    internal data class Approval(
        val s: Int, val p: String, val m: String, val e: String, val v: String,
        val n: Int,
        val f: List<Int>, val l: List<String>, val c: List<String>, val w: List<Int>,
        val o: Int, val z: Int,
        val h: String
    )

    internal fun verify(data: ByteArray, release: FirmwareRelease): Approval {
        release.validate(null)
        /**
         * Payload sizes must later sum to data.size minus 1088, so the first 1088 bytes are left
         * for the header, table and signature block.
         */
        requireThat(data.size == release.packageInfo.size && data.size in 1088..FirmwarePolicy.MAX_PACKAGE_BYTES, FirmwarePackageFailure.SIZE)
        requireThat(digest(data).equals(release.packageInfo.sha256, ignoreCase = true), FirmwarePackageFailure.CHECKSUM)
        // Fixed header fields: magic values and payload lengths (excluding the 64-byte header).
        requireThat(u32(data, 4) == 0x01010000L && u32(data, 8) == 0x9B472513L &&
                u32(data, 12) == data.size - 64L && u32(data, 32) == data.size - 64L && u32(data, 68) == 7L,
            FirmwarePackageFailure.FORMAT)
        // Board identifier: NUL-terminated printable ASCII at bytes 16..31.
        val board = data.slice(16..31).takeWhile { it != 0.toByte() }.map { it.toInt() }
        /**
         * Bytes after the first NUL are ignored; if all 16 bytes are non-NUL the name has 16
         * characters and cannot match.
         */
        requireThat(board.all { it in 32..126 } && String(board.map { it.toByte() }.toByteArray(), Charsets.US_ASCII) == "HC15B200", FirmwarePackageFailure.COMPATIBILITY)
        // Seven 32-byte partition entries starting at offset 96; payloads must be contiguous.
        var expectedOffset = 0L
        /**
         * Collects entries with action 1 and a real destination; after the loop this must be
         * exactly [4].
         */
        val flashEntries = mutableListOf<Int>()
        /**
         * For index 2, base is 96 + 2 * 32 = 160: byte 160 must be 2, and the offset at 164 must
         * equal the end of entry 1.
         */
        repeat(7) { index ->
            val base = 96 + index * 32
            val offset = u32(data, base + 4); val size = u32(data, base + 8)
            val budget = u32(data, base + 12); val destination = u32(data, base + 20)
            requireThat(data[base].toInt() == index && offset == expectedOffset && offset + size <= data.size - 1088L, FirmwarePackageFailure.FORMAT)
            // A destination of 0xFFFFFFFF or a budget of 0 skips the size limit.
            requireThat(destination == 0xFFFFFFFFL || budget == 0L || size <= budget, FirmwarePackageFailure.PARTITION)
            val action = data[base + 3].toInt() and 0xFF
            requireThat(action <= 1, FirmwarePackageFailure.PARTITION)
            if (action == 1 && destination != 0xFFFFFFFFL) {
                requireThat(index == 4 && u32(data, base + 16) == 0L, FirmwarePackageFailure.PARTITION)
                flashEntries += index
            }
            expectedOffset = offset + size
        }
        /**
         * Offsets 232, 236 and 244 are the size, budget and destination of entry 4 (base 224), so
         * its size must leave 512 bytes of the 0x700000 budget.
         */
        requireThat(expectedOffset == (data.size - 1088).toLong() && flashEntries == listOf(4) &&
                u32(data, 244) == 0xA0000L && u32(data, 236) == 0x700000L &&
                u32(data, 232) <= u32(data, 236) - 512L, FirmwarePackageFailure.PARTITION)
        /**
         * Each CRC is computed from its own offset to the end with its four stored bytes treated
         * as zero.
         */
        requireThat(u32(data, 0) == crc32(data, 0, 0, 4) && u32(data, 64) == crc32(data, 64, 64, 68), FirmwarePackageFailure.CHECKSUM)
        // Signature block at offset 320: magic, metadata length, signature length, reserved word, then data.
        requireThat(data.copyOfRange(320, 328).contentEquals("Y02SIG1\u0000".toByteArray(Charsets.UTF_8)), FirmwarePackageFailure.SIGNATURE)
        val metadataLength = u16(data, 328); val signatureLength = u16(data, 330)
        val sigStart = 336 + metadataLength; val sigEnd = sigStart + signatureLength
        /**
         * Metadata of at most 496 bytes plus a 256-byte signature from 336 ends by 1088. With
         * metadataLength 400, sigStart is 736, sigEnd is 992, and bytes 992..1087 must be zero.
         */
        requireThat(metadataLength in 1..496 && signatureLength == 256 && u32(data, 332) == 0L && sigEnd <= 1088,
            FirmwarePackageFailure.SIGNATURE)
        /**
         * Metadata bytes must be 7-bit, so the later US_ASCII decode is exact.
         */
        requireThat(
            (sigEnd until 1088).all { data[it] == 0.toByte() } &&
                (336 until sigStart).all { (data[it].toInt() and 0xFF) < 0x80 },
            FirmwarePackageFailure.SIGNATURE
        )
        val metadata = data.copyOfRange(336, sigStart); val signature = data.copyOfRange(sigStart, sigEnd)
        /**
         * Any exception from the provider, key or signature becomes false and so a SIGNATURE
         * failure.
         */
        val verified = runCatching {
            Signature.getInstance("SHA256withRSA").run {
                // The signed message is approvalPrefix followed by the metadata, so a signature
                // over the metadata alone does not verify.
                initVerify(publicKey); update(approvalPrefix); update(metadata); verify(signature)
            }
        }.getOrDefault(false)
        requireThat(verified, FirmwarePackageFailure.SIGNATURE)
        /**
         * A JSON decode error is reported as SIGNATURE, like any other defect in the signed block.
         */
        val approval = try {
            FirmwarePolicy.json.decodeFromString<Approval>(String(metadata, Charsets.US_ASCII))
        } catch (e: Exception) { throw FirmwarePackageException(FirmwarePackageFailure.SIGNATURE) }
        // Hash of the image with both CRC fields and the signature block zeroed.
        val unsigned = data.copyOf().also { it.fill(0, 0, 4); it.fill(0, 64, 68); it.fill(0, 320, 1088) }
        /**
         * Zeroing both CRC fields and the whole signature block lets the signed metadata name the
         * image hash without depending on itself.
         */
        requireThat(approval.h.equals(digest(unsigned), ignoreCase = true), FirmwarePackageFailure.CHECKSUM)
        /**
         * n, w, o and z must match the image size, the flash entry list, and the destination and
         * budget read at 244 and 236.
         */
        requireThat(approval.s == 1 && approval.p == "HC15B200" && approval.m == "Y02" && approval.e == "INTL" &&
                approval.n == data.size && approval.v == release.reportedVersion && approval.l.isNotEmpty() &&
                approval.l.all { it in FirmwarePolicy.supportedLayouts } && approval.c.isNotEmpty() &&
                approval.f.isNotEmpty() && approval.w == listOf(4) && approval.o == 0xA0000 &&
                approval.z == 0x700000, FirmwarePackageFailure.COMPATIBILITY)
        return approval
    }

    private fun requireThat(value: Boolean, kind: FirmwarePackageFailure) {
        if (!value) throw FirmwarePackageException(kind)
    }
    // Little-endian unsigned 32-bit read.
    private fun u32(data: ByteArray, offset: Int) = (0..3).fold(0L) { value, i ->
        value or ((data[offset + i].toLong() and 0xFF) shl (8 * i))
    }
    // Little-endian unsigned 16-bit read.
    private fun u16(data: ByteArray, offset: Int) =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    companion object {
        // Padded or truncated to exactly 33 bytes before it is fed to the signature.
        private val approvalPrefix = "Artpanda-Y02-offline-approval-v1\u0000".toByteArray(Charsets.US_ASCII).copyOf(33)

        // Computed on first access; the Base64 modulus is read as an unsigned big-endian integer,
        // with public exponent 65537.
        internal val hardwarePublicKey by lazy {
            val modulus = "pBdru1zJhzmVUqg7fQQgawckZuZxUKix9yXf7jgAV3HWB7czFC2rLZaQdGAuTNreVcOcF/gFw5Ukcm1nld/HH6BtwWRQLWCEdqin5rqk0rtDxVYEHT/sSQou6VmkKfH8rVTR7l+ZUo+N9aEaZk3oFOTw2vOqQYBnsgXQ7iwWBIY8FtoEcWOjS4tv33Dzlekhmz67i/6seiHrGaVgTNY2Cqra/QGCeoh4Ehf9mD8lbyac1BXPwmEYwCKzw9iCW6xAlHTL4KCoxaeCze2qw9uo+Cynyt0BHKt3Rm2tIoYNqWuW/4jWZSGquSZ6/pDJxnCo4VUt4TOrqdUGbuCMdpO3+w=="
            KeyFactory.getInstance("RSA").generatePublic(
                RSAPublicKeySpec(BigInteger(1, Base64.getDecoder().decode(modulus)), BigInteger.valueOf(65537))
            )
        }

        // Lowercase hex, compared ignoring case by callers here.
        fun digest(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        // CRC32 over data[start..], treating data[zeroStart until zeroEnd] as zero bytes.
        internal fun crc32(data: ByteArray, start: Int, zeroStart: Int, zeroEnd: Int): Long {
            // A range violation throws IllegalArgumentException rather than
            // FirmwarePackageException; the calls in verify stay in range because the size is at
            // least 1088.
            require(start in 0..data.size && start <= zeroStart && zeroStart <= zeroEnd && zeroEnd <= data.size)
            val crc = CRC32()
            crc.update(data, start, zeroStart - start)
            // Feeds zero bytes in place of the skipped range, giving the CRC of a zeroed copy
            // without copying the array.
            repeat(zeroEnd - zeroStart) { crc.update(0) }
            crc.update(data, zeroEnd, data.size - zeroEnd)
            return crc.value
        }
    }
}
