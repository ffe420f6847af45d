package vip.artpanda.android.firmware

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import vip.artpanda.android.projector.WifiDeviceRecord

/** Runs a Wi-Fi upgrade of the profile page's device and publishes its progress. */
interface FirmwareInstaller {
    val state: StateFlow<FirmwareUpgradeUiState>

    fun start(device: FirmwareDevice, release: FirmwareRelease, record: WifiDeviceRecord): Job?
}
