// Stand-in for the projector's Bluetooth LE side under Robolectric: not the real device. It puts a
// projector into Robolectric's Bluetooth layer (adapter on, a device named YM_<id> that advertises
// service AE30, a GATT server with AE30 / AE01 write / AE02 notify + CCCD) and carries every frame
// the app writes to the stand-in projector's /_ble bridge (stubs/projector/server.py), whose answer
// it notifies back. The projector's state and all answers live in server.py, shared with its LAN
// side. Tests: @Config(shadows = [ProjectorScannerShadow::class]) and
// ProjectorBleStandIn(context, port).install().
package vip.artpanda.android.projector

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowPackageManager

class ProjectorBleStandIn(
    internal val context: Context,
    private val port: Int,
    id: String = "A1B2C3D4E5F6",
    val name: String = "YM_$id",
) {
    val address: String = id.chunked(2).joinToString(":")
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var device: BluetoothDevice

    fun install(): ProjectorBleStandIn {
        Shadow.extract<ShadowPackageManager>(context.packageManager)
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(name)
            setGattConnectionInterceptor(::accept)
        }
        // A new phone (another test's application than the last stand-in's) starts with the
        // process-wide Bluetooth lease free: an earlier test whose looper stopped in the middle of a
        // read left it held. A second stand-in on the same phone leaves a read going on it alone.
        if (current?.context?.applicationContext !== context.applicationContext) {
            BleOperationLease::class.java.getDeclaredField("owner").apply { isAccessible = true }.set(BleOperationLease.shared, null)
        }
        current = this
        return this
    }

    /** One advertising packet: flags, 16-bit service AE30, complete local name. */
    fun advertisement(): ScanResult {
        val local = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x30, 0xAE.toByte(), (local.size + 1).toByte(), 0x09) + local
        return ScanResult(device, ScanRecord.parseFromBytes(record), -52, SystemClock.elapsedRealtimeNanos())
    }

    /** Advertises every 500 ms while [callback] scans. */
    internal fun advertiseTo(scanner: ShadowBluetoothLeScanner, callback: ScanCallback) {
        handler.post(object : Runnable {
            override fun run() {
                if (current !== this@ProjectorBleStandIn || callback !in scanner.scanCallbacks) return
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement())
                handler.postDelayed(this, 500)
            }
        })
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            uuid("ae01"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            uuid("ae02"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        notify.addDescriptor(
            BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        // Robolectric's GATT calls back synchronously; this passes its calls on and, after each
        // acknowledged write to AE01, hands the written bytes to the projector.
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val written = characteristic.value.copyOf()
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic !== write) return
                val reply = bridge("", written)
                if (reply.isNotEmpty()) handler.post { app.onCharacteristicChanged(gatt, notify, reply) }
            }
        }
        bridge("?connect", ByteArray(0))
        // connectGatt returns before the link comes up, as on a phone.
        handler.post { gatt.connect() }
    }

    private fun bridge(query: String, bytes: ByteArray): ByteArray {
        val connection = URL("http://127.0.0.1:$port/_ble$query").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(bytes) }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        val SERVICE: UUID = uuid("ae30")
        internal var current: ProjectorBleStandIn? = null

        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    }
}

/** Robolectric's scanner only reports to scans with no filter list; this one lets the projector advertise to every scan. */
@Implements(BluetoothLeScanner::class)
class ProjectorScannerShadow : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        ProjectorBleStandIn.current
            ?.takeIf { it.context.applicationContext === RuntimeEnvironment.getApplication() }
            ?.advertiseTo(this, callback)
    }
}
