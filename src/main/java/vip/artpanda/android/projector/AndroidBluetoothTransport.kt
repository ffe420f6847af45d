/*
 * Wraps the Android Bluetooth LE stack behind BluetoothTransport: it checks whether scanning or
 * linking is possible, streams advertisements, lists GATT-connected devices and opens
 * AndroidProjectorLink connections. access() walks feature, permission, adapter and location
 * checks in a fixed order. scan() and connectOwned() throw BluetoothFailure whenever that state is
 * not met. Scanner start and stop, and link opening, run on the main looper through the shared
 * handler and Dispatchers.Main.immediate. A single ScanStartBudget is shared by all scans from
 * this instance, so it limits how often scans may start.
 */
package vip.artpanda.android.projector

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

class AndroidBluetoothTransport(context: Context) : BluetoothTransport {
    /**
     * Holding the application context keeps this long-lived transport from retaining an Activity.
     */
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Looked up on each access rather than cached, so a missing service simply yields null and
     * callers treat that as unsupported or off.
     */
    private val manager: BluetoothManager? get() = context.getSystemService(BluetoothManager::class.java)
    private val scanBudget = ScanStartBudget()

    /**
     * A SecurityException thrown by any probe counts as a missing permission rather than a crash.
     */
    override fun access(): BluetoothAccess = try {
        scanAccess()
    } catch (_: SecurityException) {
        BluetoothAccess.PERMISSION_REQUIRED
    }

    /**
     * The order decides which state wins. A device without LE reports UNSUPPORTED even when
     * permissions are missing, and a disabled adapter reports OFF before the location check runs.
     */
    private fun scanAccess(): BluetoothAccess {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return BluetoothAccess.UNSUPPORTED
        val missing = BluetoothPermissions.required(Build.VERSION.SDK_INT).any {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing) return BluetoothAccess.PERMISSION_REQUIRED
        val adapter = manager?.adapter ?: return BluetoothAccess.UNSUPPORTED
        if (!adapter.isEnabled) return BluetoothAccess.OFF
        // Below Android 12 (API 31), scan results need location services turned on. On API 28 and
        // above a single flag is read. Older versions accept either the GPS or the network
        // provider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val location = context.getSystemService(LocationManager::class.java)
            val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                location?.isLocationEnabled == true
            } else {
                location?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                    location?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
            }
            if (!enabled) return BluetoothAccess.LOCATION_OFF
        }
        return BluetoothAccess.READY
    }

    private fun requireReady() {
        val state = access()
        if (state != BluetoothAccess.READY) {
            throw BluetoothFailure(state.message, state)
        }
    }

    /**
     * A lighter check for connecting. Only BLUETOOTH_CONNECT on API 31 and above, plus an enabled
     * adapter, are required; scan permissions and location are not checked here.
     */
    private fun requireLinkReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            throw BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED)
        }
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            throw BluetoothFailure(BluetoothAccess.OFF.message, BluetoothAccess.OFF)
        }
    }

    override fun scan(): Flow<BluetoothAdvertisement> = callbackFlow {
        // Runs when the flow is collected, not when scan() is called, so the failure surfaces to
        // the collector.
        requireReady()
        val scanner = manager?.adapter?.bluetoothLeScanner
            ?: throw BluetoothFailure("蓝牙暂时不可用，请稍后重试。")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = publish(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach(::publish)
            }

            private fun publish(result: ScanResult) {
                try {
                    val record = result.scanRecord
                    // Merges advertised service UUIDs, service-data keys and, on API 29 and above,
                    // solicitation UUIDs. distinct() then removes a UUID that shows up in more
                    // than one list.
                    val services = buildList {
                        addAll(record?.serviceUuids.orEmpty().map { it.toString() })
                        addAll(record?.serviceData.orEmpty().keys.map { it.toString() })
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            addAll(record?.serviceSolicitationUuids.orEmpty().map { it.toString() })
                        }
                    }
                    // trySend never blocks the Binder callback. When the 128-slot buffer is full,
                    // that advertisement is not delivered.
                    trySend(
                        BluetoothAdvertisement(
                            address = result.device.address,
                            name = record?.deviceName ?: result.device.name,
                            services = services.distinct(),
                            rssi = result.rssi,
                            elapsedMs = result.timestampNanos / 1_000_000,
                        ),
                    )
                } catch (_: SecurityException) {
                    close(BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED))
                }
            }

            // Closing with an error ends awaitClose, and the collector receives the
            // BluetoothFailure. Only the too-frequent code gets its own message.
            override fun onScanFailed(errorCode: Int) {
                close(
                    BluetoothFailure(
                        if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) {
                            "搜索操作过于频繁，请稍后重试。"
                        } else {
                            "蓝牙搜索未能启动，请稍后重试。"
                        },
                    ),
                )
            }
        }
        try {
            withContext(Dispatchers.Main.immediate) {
                // The budget is reserved on the main thread with the monotonic clock. A refused
                // reservation fails the flow before startScan is called.
                if (!scanBudget.reserve(SystemClock.elapsedRealtime())) {
                    throw BluetoothFailure("搜索操作过于频繁，请稍后重试。")
                }
                try {
                    // An empty filter list reports every advertiser. A report delay of 0 delivers
                    // each result at once instead of in batches.
                    scanner.startScan(
                        listOf<ScanFilter>(),
                        ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setReportDelay(0)
                            .build(),
                        callback,
                    )
                } catch (_: SecurityException) {
                    throw BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED)
                }
            }
            awaitClose()
        } finally {
            // Runs both after a normal close and after a failed start. Posting to the main handler
            // keeps the stop on the same thread as the start, and runCatching hides errors from a
            // scanner that has already stopped.
            handler.post { runCatching { scanner.stopScan(callback) } }
        }
    }.buffer(128)

    /**
     * Every exception, including a rejected address from getRemoteDevice, becomes false. The
     * adapter must also give back exactly the same address string.
     */
    override fun canResolve(address: String): Boolean = try {
        requireLinkReady()
        DeviceCatalog.validAddress(address) &&
            manager?.adapter?.getRemoteDevice(address)?.address == address
    } catch (_: Exception) {
        false
    }

    override fun connectedCandidates(): List<BluetoothAdvertisement> {
        return try {
            requireLinkReady()
            // Devices found here have no advertisement data, so services are empty, rssi is 0 and
            // the timestamp is taken at query time.
            manager?.getConnectedDevices(BluetoothProfile.GATT)
                .orEmpty()
                .map { device ->
                    BluetoothAdvertisement(
                        address = device.address,
                        name = device.name,
                        services = emptyList(),
                        rssi = 0,
                        elapsedMs = SystemClock.elapsedRealtime(),
                    )
                }
        } catch (_: SecurityException) {
            throw BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED)
        }
    }

    /**
     * General connections allow 12 s; connectForProjection allows 10 s.
     */
    override suspend fun connect(address: String, onStage: (BluetoothConnectStage) -> Unit): ProjectorLink =
        connectOwned(address, onStage, 12_000L)

    override suspend fun connectForProjection(
        address: String,
        onStage: (BluetoothConnectStage) -> Unit,
    ): ProjectorLink = connectOwned(address, onStage, 10_000L)

    private suspend fun connectOwned(
        address: String,
        onStage: (BluetoothConnectStage) -> Unit,
        connectTimeout: Long,
    ): ProjectorLink {
        var acquired: ProjectorLink? = null
        return try {
            withContext(Dispatchers.Main.immediate) {
                requireLinkReady()
                val device = manager?.adapter?.getRemoteDevice(address)
                    ?: throw BluetoothFailure("无法连接这台设备，请重新搜索。")
                val link = AndroidProjectorLink(
                    device,
                    context,
                    handler,
                    onStage,
                    connectTimeout,
                    ::requireLinkReady,
                )
                // Set before open(), so if open() throws or the coroutine is cancelled, the catch
                // below can close the half-opened link before rethrowing.
                acquired = link
                link.open()
                link
            }
        } catch (error: Exception) {
            acquired?.close()
            throw error
        }
    }
}
