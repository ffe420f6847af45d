/*
 * Reads a legacy projector's firmware identity over the LAN and returns either a snapshot or a
 * catalog version verdict. Both public entry points go through inspect, which fetches the
 * settings, the index page and, for known content, the device info and core image, then hashes
 * that content. All fetches sit between two settings reads, and the read fails if the two differ.
 * Every HTTP fetch goes through inspectGet, which checks cancellation and the caller's guard
 * around the transport call and enforces a byte limit.
 */
package vip.artpanda.android.firmware

import java.util.Base64
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorProtocol

internal class LegacyFirmwareReader(
    private val transport: FirmwareContentTransport,
    private val catalog: LegacyFirmwareCatalog,
) {
    /**
     * Passes range = true, so device info and core.bin are fetched when the index hash matches a
     * catalog profile.
     */
    suspend fun read(address: String, expectedId: String, guard: () -> Unit = {}): LegacyFirmwareSnapshot =
        inspect(address, expectedId, range = true, guard)

    /**
     * Skips the device info and core fetches and hands the snapshot, with null core and full
     * hashes, to the catalog for classification.
     */
    suspend fun readVersion(address: String, expectedId: String, guard: () -> Unit = {}): FirmwareVersionVerdict =
        catalog.classify(inspect(address, expectedId, range = false, guard))

    private suspend fun inspect(
        address: String,
        expectedId: String,
        range: Boolean,
        guard: () -> Unit,
    ): LegacyFirmwareSnapshot {
        val beforeSettings = inspectSettings(expectedId, guard, address)
        val index = inspectGet(guard, address, "/index.html", 2097152)
        val indexHash = FirmwareContentHash.of(index)
        val profile = catalog.content(indexHash)
        // Applies only to version reads: an index that is neither catalogued nor has an HTML root
        // is NOT_REPORTED, while a full read of an unknown index still returns a snapshot.
        if (!range && profile == null && !ServedFirmwareMetadata.hasHtmlRoot(index)) {
            throw FirmwareException(FirmwareError.NOT_REPORTED)
        }

        var deviceInfo = JsonObject(emptyMap())
        var coreHash: FirmwareContentHash? = null
        var fullHash: FirmwareContentHash? = null
        if (range && profile != null) {
            deviceInfo = try {
                FirmwarePolicy.json.parseToJsonElement(
                    inspectGet(guard, address, "/device_info", 65536)
                        .toString(Charsets.UTF_8),
                ).jsonObject
            } catch (error: LanException) {
                // A 404 or 501 means the endpoint is absent, and the empty object later yields
                // empty model, layout and UI text.
                if (error.statusCode in listOf(404, 501)) JsonObject(emptyMap()) else throw error
            }
            val core = inspectGet(guard, address, "/core.bin", 2097152)
            coreHash = FirmwareContentHash.of(core)
            // The index page may carry a base64 tail that completes core.bin into the full firmware image.
            val matches = Regex("apTail=Uint8Array\\.from\\(atob\\(\"([A-Za-z0-9+/=]{1,4096})\"\\)")
                .findAll(index.toString(Charsets.ISO_8859_1))
                .toList()
            val expectedTail = profile.number("indexBoundTailBytes")
            // An expected tail of 0 with no tail in the page makes the full hash equal the core
            // hash. Exactly one match that decodes to expectedTail bytes hashes core followed by
            // tail. Any other case, such as two matches, bad base64 or a length mismatch, leaves
            // fullHash null.
            if (expectedTail == 0 && matches.isEmpty()) {
                fullHash = coreHash
            } else if (matches.size == 1) {
                val tail = runCatching { Base64.getDecoder().decode(matches.single().groupValues[1]) }.getOrNull()
                if (tail != null && tail.size == expectedTail) {
                    fullHash = FirmwareContentHash.of(core + tail)
                }
            }
        }

        // Identity read again at the end; any difference means the device changed while being read.
        val afterSettings = inspectSettings(expectedId, guard, address)
        // The lists hold the normalized id, product, version and lowercased chip, so a change in
        // any of them aborts the read.
        if (beforeSettings != afterSettings) {
            throw FirmwareException(FirmwareError.DEVICE_CHANGED)
        }
        val rawModel = deviceInfo.text("device_code")
        val model = rawModel.trimEnd('\r', '\n').uppercase()
        // An empty model skips validation and is stored as an empty native code.
        if (rawModel.isNotEmpty() && !LegacyFirmwareCatalog.validCode(model)) {
            throw FirmwareException(FirmwareError.INVALID_DEVICE)
        }
        return LegacyFirmwareSnapshot(
            deviceId = afterSettings[0],
            product = afterSettings[1],
            oemVersion = afterSettings[2],
            chip = afterSettings[3],
            index = indexHash,
            core = coreHash,
            fullStream = fullHash,
            nativeCode = model,
            layout = deviceInfo.text("ota_layout_v1"),
            nativeUi = deviceInfo.text("native_ui_v1"),
            reportedVersion = ServedFirmwareMetadata.releaseNumber(index),
            ipAddress = address,
        )
    }

    private suspend fun inspectGet(
        guard: () -> Unit,
        address: String,
        path: String,
        byteLimit: Int,
    ): ByteArray {
        // The guard may throw to abort, and both checks run again after the read so a cancellation
        // during the transfer stops the caller before the bytes are used.
        currentCoroutineContext().ensureActive()
        guard()
        val bytes = transport.read(address, path, byteLimit)
        currentCoroutineContext().ensureActive()
        guard()
        // The limit is enforced again here even though it is also passed to the transport.
        if (bytes.size > byteLimit) {
            throw FirmwareException(FirmwareError.INVALID_DEVICE)
        }
        return bytes
    }

    private suspend fun inspectSettings(
        expectedId: String,
        guard: () -> Unit,
        address: String,
    ): List<String> {
        val data = try {
            inspectGet(guard, address, "/setting_get", 65536)
        } catch (error: LanException) {
            // These statuses become INVALID_IDENTITY, and any other failure propagates unchanged.
            if (error.kind == LanError.HTTP_STATUS && error.statusCode in listOf(401, 403, 404, 501)) {
                throw LanException(LanError.INVALID_IDENTITY)
            }
            throw error
        }
        val root = try {
            // JSON that fails to parse or is not an object also becomes INVALID_IDENTITY.
            FirmwarePolicy.json.parseToJsonElement(data.toString(Charsets.UTF_8)) as? JsonObject
        } catch (error: IllegalArgumentException) {
            null
        } ?: throw LanException(LanError.INVALID_IDENTITY)
        val normalized = ProjectorProtocol.normalizeId(root.text("mac"))
        if (normalized != expectedId || root.text("product") != "HC15B200") {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        // Order matters because inspect reads indices 0 to 3 as id, product, version and chip.
        return listOf(
            normalized,
            root.text("product"),
            root.text("version"),
            root.text("chip").lowercase(),
        )
    }
}
