/*
 * Reads a device over a stored route and requires its reported firmware identity to still match
 * the device it was created for. When a read fails, it may swap in a recovered route and read once
 * more. That happens only if the session's pending attempt belongs to this account and device and
 * 30 s have passed since the last recovery. Cancellation and the validate hook are checked after
 * every suspending step.
 */
package vip.artpanda.android.firmware

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import vip.artpanda.android.projector.WifiDeviceRecord

class FirmwareUpgradeDeviceContext(
    record: WifiDeviceRecord,
    private val account: String,
    private val store: FirmwareUpgradeSession,
    private val validate: () -> Unit,
    private val readDevice: suspend (WifiDeviceRecord) -> FirmwareDevice,
    private val recoverRoute: suspend (WifiDeviceRecord) -> WifiDeviceRecord,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private var route = record
    private val deviceId = record.identity.deviceId
    // The clock starts at construction, so a failure at 10 s rethrows and one at 31 s may recover.
    private var lastRecovery = elapsed()

    // Called after each suspension so that cancellation or a failed validate stops work before any
    // result is used.
    private suspend fun guard() {
        coroutineContext.ensureActive()
        validate()
    }

    suspend fun read(): FirmwareDevice {
        guard()
        return try {
            val firstDevice = readDevice(route)
            guard()
            if (!firstDevice.firmware.identity.matches(deviceId)) {
                throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            }
            firstDevice
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val pending = withContext(Dispatchers.IO) { store.currentAttempt() }
            guard()
            // Only recover the route for this account's pending attempt on this device, at most every 30 s.
            if (pending == null || pending.accountId != account || pending.deviceId != deviceId ||
                elapsed() - lastRecovery < 30_000
            ) {
                throw error
            }
            lastRecovery = elapsed()
            val recovered = recoverRoute(route)
            guard()
            if (!recovered.valid || !recovered.identity.matches(deviceId)) {
                throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            }
            // Only a valid route for the same device replaces the stored one, and later reads
            // reuse it.
            route = recovered
            val device = readDevice(route)
            guard()
            if (!device.firmware.identity.matches(deviceId)) {
                throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            }
            device
        }
    }
}
