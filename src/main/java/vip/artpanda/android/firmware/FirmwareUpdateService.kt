/*
 * Decides whether a device can take a newer firmware release by fetching two manifests through the
 * transport: a global one, then one for the device's layout. The global manifest alone decides
 * whether anything newer exists. The layout manifest must agree with it before compatibility with
 * the device is judged. Every fetch goes through read, which checks cancellation, HTTP status,
 * origin and size before decoding.
 */
package vip.artpanda.android.firmware

import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class FirmwareUpdateService(private val transport: FirmwareManifestTransport) {
    suspend fun check(device: FirmwareDevice): FirmwareAvailability {
        // Connectivity and layout are checked before any network call, so an offline or
        // unsupported device never reaches the transport.
        if (!device.networkOnline) throw FirmwareException(FirmwareError.WIFI_REQUIRED)
        val layout = device.layout
            ?.takeIf(FirmwarePolicy.supportedLayouts::contains)
            ?: throw FirmwareException(FirmwareError.UNSUPPORTED_LAYOUT)
        // A null release from the global manifest means nothing is published, which is reported as
        // a result rather than thrown.
        val latest = read("manifest.json").release() ?: return FirmwareAvailability.Unpublished
        val latestNumber = FirmwarePolicy.releaseNumber(latest.reportedVersion)!!
        // An equal or older latest release reports Current without fetching the layout manifest.
        if (latestNumber <= device.firmware.releaseNumber) {
            return FirmwareAvailability.Current(latest.reportedVersion)
        }
        val channel = read("layouts/$layout/manifest.json").release(layout)
            ?: throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        // The layout manifest must describe the same release as the global one; the hash
        // comparison ignores case, while version and size must match exactly.
        if (
            channel.reportedVersion != latest.reportedVersion ||
            !channel.packageInfo.sha256.equals(latest.packageInfo.sha256, true) ||
            channel.packageInfo.size != latest.packageInfo.size
        ) {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
        // The installed version must appear exactly in fromVersions; a null chips list accepts any
        // chip, otherwise chip names match ignoring case.
        val compatible = channel.compatibility.fromVersions.contains(device.firmware.version) &&
            (channel.compatibility.chips == null || channel.compatibility.chips.any { it.equals(device.chip, true) })
        if (!compatible) throw FirmwareException(FirmwareError.INCOMPATIBLE_VERSION)
        return FirmwareAvailability.Available(channel)
    }

    private suspend fun read(path: String): FirmwareManifest {
        // Cancellation is checked before and after the transport call, so a cancelled caller never
        // acts on a late response.
        coroutineContext.ensureActive()
        val response = transport.read(path)
        coroutineContext.ensureActive()
        if (response.status !in 200..299) throw FirmwareException(FirmwareError.SERVICE, response.status)
        // A URL that URI cannot parse throws inside runCatching and counts as an invalid origin,
        // the same as a wrong scheme or host.
        val validOrigin = runCatching {
            val uri = URI(response.url)
            uri.scheme == "https" && uri.host == FirmwarePolicy.HOST
        }.getOrDefault(false)
        if (!validOrigin || response.bytes.size > FirmwarePolicy.MAX_MANIFEST_BYTES) {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
        return try {
            FirmwarePolicy.json.decodeFromString(
                FirmwareManifest.serializer(),
                String(response.bytes, Charsets.UTF_8),
            )
        } catch (e: Exception) {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
    }
}
