/*
 * Holds the firmware acceptance rules: trusted origin, size caps, minimum release and accepted
 * layouts; values derived from ORIGIN are re-read on each access.
 */
package vip.artpanda.android.firmware

import java.net.URI
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object FirmwarePolicy {
    /**
     * The firmware origin, manifests and packages alike; the system property artpanda.firmware
     * points it elsewhere (e.g. a stand-in on this machine).
     */
    val ORIGIN: String get() = System.getProperty("artpanda.firmware") ?: "https://video.example/firmware/y02/stable/"
    /**
     * Recomputed from ORIGIN on every access, so a malformed origin makes this throw.
     */
    val HOST: String get() = URI(ORIGIN).host
    const val MIN_SUPPORTED_RELEASE = 500
    val supportedLayouts = setOf("hc15-nor-60000-40000", "hc15-nor-70000-30000")
    const val MAX_MANIFEST_BYTES = 64 * 1024
    const val MAX_PACKAGE_BYTES = 16 * 1024 * 1024

    internal val json = Json { ignoreUnknownKeys = true }

    fun releaseNumber(value: String): Int? {
        if (!Regex("V[0-9]+").matches(value)) return null
        // "V0500" yields 500, while "V0" or digits beyond Int range yield null.
        return value.drop(1).toLongOrNull()?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
    }

    /**
     * Missing or unparseable versions count as release 0 and always force an upgrade; "v480" is
     * uppercased to "V480", and 480 is below 500.
     */
    fun requiresForcedUpgrade(version: String?): Boolean =
        (version?.trim()?.uppercase()?.let(::releaseNumber) ?: 0) < MIN_SUPPORTED_RELEASE

    /**
     * Any parse exception yields false. The raw, normalized and OkHttp-encoded paths must all stay
     * under the firmware prefix, so "/firmware/y02/../x" fails once normalized.
     */
    fun packageAddress(value: String): Boolean = runCatching {
        val uri = URI(value)
        val url = value.toHttpUrlOrNull()
        uri.scheme == "https" &&
            uri.host == HOST &&
            (uri.port in listOf(-1, 443) || uri.port == URI(ORIGIN).port) &&
            uri.path.startsWith("/firmware/y02/") &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.normalize().path.startsWith("/firmware/y02/") &&
            url?.encodedPath?.startsWith("/firmware/y02/") == true
    }.getOrDefault(false)
}
