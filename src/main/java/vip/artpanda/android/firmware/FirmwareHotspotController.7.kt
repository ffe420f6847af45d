package vip.artpanda.android.firmware

import java.io.Closeable
import kotlinx.coroutines.flow.Flow
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.DeviceInfo

/**
 * All device, network, phone Wi-Fi and download access goes through the injected Effects; the
 * constructor takes nothing else. It is Closeable, so whoever creates it owns closing it. A
 * version read keeps a non-null verdict alongside an optional FirmwareHotspotException, so a read
 * that records an error still carries a verdict.
 */
internal class FirmwareHotspotController(
    private val effects: Effects,
) : Closeable {
    /*
     * Bundles the controller's injected operations.
     */
    internal data class Effects(
        val readBle: suspend (mac: String) -> DeviceInfo,
        val readNetwork: suspend (DeviceInfo) -> FirmwareDeviceNetwork,
        val phoneWifi: () -> ProjectionWifiSnapshot,
        val networkChanges: Flow<Unit>,
        val hasInternet: () -> Boolean,
        val findRouter: suspend (FirmwareHotspotTarget, ProjectionWifiSnapshot, String) -> String,
        val readVersion: suspend (FirmwareEndpoint, String) -> FirmwareVersionVerdict,
        val readSource: suspend (FirmwareEndpoint, String) -> LegacyFirmwareSnapshot,
        val readViaHotspot: suspend (FirmwareHotspotTarget) -> FirmwareVersionVerdict,
        val pendingHomeSsid: () -> String,
        val restoreHome: suspend (String) -> Unit,
        val waitForHome: suspend (String) -> Unit,
        val latest: suspend (String) -> FirmwareRelease,
        val download: suspend (FirmwareRelease, String, (Double) -> Unit) -> ByteArray,
        val connect: suspend (String) -> Unit,
        val disconnect: () -> Unit,
        val upload: suspend (ByteArray, FirmwareEndpoint, (Double) -> Unit) -> Unit,
        val exclusive: suspend (suspend () -> Unit) -> Unit,
        val prepare: suspend (FirmwareHotspotTarget) -> Unit,
        val versionChecked: suspend (FirmwareHotspotTarget, Boolean) -> Unit,
        val currentSsid: suspend () -> String?,
        val clearDeviceForRestart: suspend (FirmwareHotspotTarget) -> Unit,
        val trace: (String) -> Unit,
        val verifyDownload: (ByteArray, FirmwareRelease) -> Unit,
    )

    /*
     * Pairs a firmware version verdict with an optional error.
     */
    private data class VersionRead(
        val verdict: FirmwareVersionVerdict,
        val error: FirmwareHotspotException? = null,
    )

}
