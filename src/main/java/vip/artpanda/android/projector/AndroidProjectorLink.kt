/*
 * Manages one BLE GATT link to a projector, using coroutines on top of Android's callback API.
 * open() starts the connection and suspends through two checkpoints: linked completes on the first
 * connect, and ready completes after service checks, MTU negotiation and enabling the notify
 * descriptor. Later callbacks only advance or fail those deferreds, and they check accepts() so a
 * stale or closed GATT is ignored. operation() grants one caller at a time a scoped BleOperation
 * that receives notifications through its own inbox channel and writes MTU-sized packets, each
 * acknowledged before the next. exchange() builds request/response on top of that, and
 * fail()/close() tear everything down on the handler thread.
 */
package vip.artpanda.android.projector

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex

/**
 * Acts as its own GATT callback, so each field below is written either from the handler thread
 * (callbacks and close cleanup) or from Dispatchers.Main.immediate (operation and shutdown).
 */
internal class AndroidProjectorLink(
    private val device: BluetoothDevice,
    private val context: Context,
    private val handler: Handler,
    private val onStage: (BluetoothConnectStage) -> Unit,
    private val connectTimeout: Long,
    private val requirePermission: () -> Unit,
) : BluetoothGattCallback(), ProjectorLink {
    override val address = device.address
    private val mutableConnected = MutableStateFlow(false)
    override val connected = mutableConnected.asStateFlow()
    private var gatt: BluetoothGatt? = null
    /**
     * Completes when the first STATE_CONNECTED arrives; open() waits for it within connectTimeout.
     */
    private val linked = CompletableDeferred<Unit>()
    /**
     * Completes only after the notification descriptor write succeeds; open() allows 12 seconds
     * for it after linking.
     */
    private val ready = CompletableDeferred<Unit>()
    private var write: BluetoothGattCharacteristic? = null
    private var notify: BluetoothGattCharacteristic? = null
    private var descriptor: BluetoothGattDescriptor? = null
    /**
     * Keeps the notify descriptor from being written more than once, for example if the MTU
     * callback fires again.
     */
    private var descriptorStarted = false
    /**
     * Non-null only while an operation owns the link; notifications arriving with no owner are
     * dropped.
     */
    private var notifications: Channel<ByteArray>? = null
    /**
     * Holds the acknowledgement for the single packet currently in flight, which
     * onCharacteristicWrite completes.
     */
    private var writeCompletion: CompletableDeferred<Unit>? = null
    private var writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    /**
     * 23 is the default BLE ATT MTU and stays in use if MTU negotiation fails.
     */
    private var mtu = 23
    /**
     * Volatile because close() sets it from any thread, while callbacks read it on the handler
     * thread.
     */
    @Volatile
    private var closed = false
    private val sequences = VendorSequence()
    private val mutex = Mutex()
    /**
     * Set only during disconnectForShutdown, which routes the next state change to the shutdown
     * branch.
     */
    private var disconnectReply: CompletableDeferred<Unit>? = null

    /**
     * A timeout at either waiting stage becomes a BluetoothFailure. The linked and ready deferreds
     * can also fail early through fail(), which rethrows that error from await().
     */
    suspend fun open() = try {
        requirePermission()
        onStage(BluetoothConnectStage.CONNECTING)
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
            ?: throw BluetoothFailure("蓝牙连接失败，请重新搜索。")
        withTimeout(connectTimeout) { linked.await() }
        withTimeout(12_000) { ready.await() }
    } catch (e: TimeoutCancellationException) {
        throw BluetoothFailure("蓝牙连接超时，请靠近投影仪后重新搜索。")
    } catch (e: SecurityException) {
        throw BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED)
    }

    /**
     * Filters out callbacks from a previous or closed connection by comparing object identity with
     * the current gatt.
     */
    private fun accepts(value: BluetoothGatt) = !closed && gatt === value

    override fun onConnectionStateChange(value: BluetoothGatt, status: Int, newState: Int) {
        // The shutdown check runs before accepts(), because disconnectForShutdown sets closed and
        // accepts() would otherwise reject the disconnect it is waiting for.
        val disconnecting = disconnectReply
        if (gatt === value && disconnecting != null) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mutableConnected.value = false
                disconnecting.complete(Unit)
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnecting.completeExceptionally(BluetoothFailure("尚未确认蓝牙断开，请稍后重试关机。"))
            }
            return
        }
        if (!accepts(value)) return
        // Any failed status, or a disconnect outside shutdown, ends the whole link through fail().
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            fail(BluetoothFailure("投影仪蓝牙连接已断开，请靠近设备后重新连接。"))
            return
        }
        // Handles only the first connect, so a repeated STATE_CONNECTED does not start a second
        // service discovery.
        if (newState == BluetoothProfile.STATE_CONNECTED && !linked.isCompleted) {
            linked.complete(Unit)
            onStage(BluetoothConnectStage.VALIDATING_SERVICES)
            try {
                if (!value.discoverServices()) fail(BluetoothFailure("无法读取投影仪蓝牙服务。"))
            } catch (e: SecurityException) {
                permissionLost()
            }
        }
    }

    override fun onServicesDiscovered(value: BluetoothGatt, status: Int) {
        // Ignored once ready has completed, so a late rediscovery cannot reassign the
        // characteristics.
        if (!accepts(value) || ready.isCompleted) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(BluetoothFailure("无法读取投影仪蓝牙服务。"))
            return
        }
        val service = value.getService(UUID.fromString(SERVICE)) ?: run {
            fail(BluetoothFailure("设备没有提供 AE30 配网服务。"))
            return
        }
        val candidateWrite = service.getCharacteristic(UUID.fromString(WRITE))
        val candidateNotify = service.getCharacteristic(UUID.fromString(NOTIFY))
        // The write characteristic must allow WRITE or WRITE_NO_RESPONSE, and the notify
        // characteristic must allow NOTIFY or INDICATE.
        if (candidateWrite == null || candidateWrite.properties and
            (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0 ||
            candidateNotify == null ||
            candidateNotify.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0
        ) {
            fail(BluetoothFailure("设备的 AE01/AE02 配网特征不完整。"))
            return
        }
        write = candidateWrite
        notify = candidateNotify
        // Acknowledged writes are preferred when the characteristic allows them; otherwise writes
        // go out without a response.
        writeType =
            if (candidateWrite.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        try {
            // If the MTU request is refused, setup continues straight to enabling notifications;
            // otherwise onMtuChanged takes over the next step.
            if (!value.requestMtu(517)) enableNotifications(value)
        } catch (e: SecurityException) {
            permissionLost()
        }
    }

    override fun onMtuChanged(value: BluetoothGatt, newMtu: Int, status: Int) {
        if (!accepts(value)) return
        // Clamps the agreed MTU to 23..517, so a reported 600 becomes 517. A failed status keeps
        // the previous value, and setup still continues below.
        if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu.coerceIn(23, 517)
        if (!ready.isCompleted) enableNotifications(value)
    }

    private fun enableNotifications(value: BluetoothGatt) {
        if (descriptorStarted || notify == null || closed) return
        val characteristic = notify ?: return
        // 0x2902 is the standard Client Characteristic Configuration Descriptor that switches
        // notifications on for a characteristic.
        val cccd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            ?: return fail(BluetoothFailure("投影仪没有提供 AE02 应答通知配置。"))
        descriptorStarted = true
        descriptor = cccd
        // Notification is used when the characteristic supports it; otherwise indication is used.
        val mode = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        try {
            if (!value.setCharacteristicNotification(characteristic, true)) {
                return fail(BluetoothFailure("无法开启投影仪蓝牙应答。"))
            }
            // API 33 and later take the value as an argument, while older APIs need it stored on
            // the descriptor first, so a copy of the mode array is stored.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value.writeDescriptor(cccd, mode) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = mode.copyOf()
                    value.writeDescriptor(cccd)
                }
            }
            if (!accepted) fail(BluetoothFailure("无法开启投影仪蓝牙应答。"))
        } catch (e: SecurityException) {
            permissionLost()
        }
    }

    override fun onDescriptorWrite(value: BluetoothGatt, desc: BluetoothGattDescriptor, status: Int) {
        // The identity check on the descriptor ignores writes to any other descriptor.
        if (!accepts(value) || desc !== descriptor || ready.isCompleted) return
        if (status != BluetoothGatt.GATT_SUCCESS) fail(BluetoothFailure("投影仪没有开启 AE02 应答通知。"))
        else {
            mutableConnected.value = true
            ready.complete(Unit)
        }
    }

    override fun onCharacteristicWrite(value: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (!accepts(value) || characteristic !== write) return
        // A write acknowledgement with no packet pending is ignored.
        val completion = writeCompletion ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            completion.complete(Unit)
        } else {
            completion.completeExceptionally(BluetoothFailure("蓝牙数据发送失败，请重新连接。"))
        }
    }

    override fun onCharacteristicChanged(value: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        if (accepts(value) && characteristic === notify) receive(bytes.copyOf())
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(value: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The SDK check means only the byte-array overload forwards data on API 33 and later, so a
        // notification is not handled twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && accepts(value) && characteristic === notify) {
            receive(characteristic.value?.copyOf() ?: ByteArray(0))
        }
    }

    private fun receive(bytes: ByteArray) {
        val target = notifications ?: return
        // Frames over 4096 bytes, or a full 64-slot inbox, fail the whole link instead of dropping
        // data silently.
        if (bytes.size > 4096 || target.trySend(bytes).isFailure) {
            fail(BluetoothFailure("投影仪应答过多，请重新连接。"))
        }
    }

    override suspend fun <T> operation(block: suspend BleOperation.() -> T): T = withContext(Dispatchers.Main.immediate) {
        // tryLock does not suspend, so a second caller gets BleBusyException immediately instead
        // of queueing behind the current owner.
        if (!mutex.tryLock()) throw BleBusyException()
        val inbox = Channel<ByteArray>(64)
        try {
            BleSessionOwnership.operation {
                requirePermission()
                check(!closed && connected.value) { "投影仪蓝牙连接已断开，请重新连接。" }
                notifications = inbox
                object : BleOperation {
                    private fun requireOwner() {
                        // The operation object is valid only while its own inbox is installed, so
                        // keeping it after block() returns causes a failed check.
                        check(notifications === inbox && !closed && connected.value) { "当前蓝牙操作已结束。" }
                        requirePermission()
                    }

                    override fun nextSequence(): Int {
                        requireOwner()
                        return sequences.next()
                    }

                    override suspend fun receive(timeoutMs: Long): ByteArray? {
                        requireOwner()
                        return select {
                            inbox.onReceive { it }
                            // Long.MAX_VALUE adds no timeout clause, and the receive then waits
                            // until a frame arrives or the inbox closes.
                            if (timeoutMs != Long.MAX_VALUE) onTimeout(timeoutMs) { null }
                        }
                    }

                    override suspend fun write(bytes: ByteArray) {
                        requireOwner()
                        currentCoroutineContext().ensureActive()
                        // Frames must be 9 to 2057 bytes long and may only be written one at a
                        // time.
                        require(bytes.size in 9..2057)
                        BleSessionOwnership.requireAllowedFrame(bytes)
                        if (writeCompletion != null) throw BleBusyException()
                        val connection = gatt ?: throw BluetoothFailure("投影仪蓝牙连接已断开，请重新连接。")
                        val characteristic = write ?: throw BluetoothFailure("设备的 AE01 配网特征不可用。")
                        try {
                            // Each packet waits up to 4 seconds for its onCharacteristicWrite
                            // acknowledgement before the next packet is sent.
                            for (packet in BleWritePlan.chunks(bytes, mtu)) {
                                requireOwner()
                                val completion = CompletableDeferred<Unit>()
                                writeCompletion = completion
                                val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    connection.writeCharacteristic(characteristic, packet, writeType) == BluetoothGatt.GATT_SUCCESS
                                } else {
                                    @Suppress("DEPRECATION")
                                    run {
                                        characteristic.writeType = writeType
                                        characteristic.value = packet
                                        connection.writeCharacteristic(characteristic)
                                    }
                                }
                                // Only 11-byte frames whose byte 6 is 80 are logged. The sequence
                                // is read big-endian from bytes 4 and 5, so bytes 0x01 and 0x02
                                // give seq=258.
                                if (bytes.size == 11 && bytes[6].unsigned() == 80) {
                                    PowerDiagnostics.record {
                                        "power_native_submit seq=${(bytes[4].unsigned() shl 8) or bytes[5].unsigned()} op=${bytes[8].unsigned()} writeType=$writeType accepted=$accepted"
                                    }
                                }
                                if (!accepted) throw BluetoothFailure("蓝牙数据发送失败，请重新连接。")
                                withTimeout(4_000) { completion.await() }
                                writeCompletion = null
                            }
                        } catch (error: Exception) {
                            close()
                            throw error
                        }
                    }
                }.block()
            }
        } catch (error: BluetoothFailure) {
            // Permission or adapter-off failures close the link; other BluetoothFailures leave it
            // open for the caller.
            if (error.access == BluetoothAccess.PERMISSION_REQUIRED || error.access == BluetoothAccess.OFF) close()
            throw error
        } catch (e: SecurityException) {
            permissionLost()
            throw BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED)
        } finally {
            if (notifications === inbox) notifications = null
            if (writeCompletion != null) close()
            inbox.cancel()
            writeCompletion = null
            mutex.unlock()
        }
    }

    override suspend fun exchange(
        command: Int,
        payload: ByteArray,
        responseCommand: Int,
        timeoutMs: Long,
    ): BleFrame = try {
        operation {
            val expectedSequence = nextSequence()
            // The decoder is told to ignore every command except responseCommand, and a frame is
            // returned only if its sequence also matches the request.
            val decoder = BleFrameDecoder(
                ignoredCommands = (0..255).filterTo(mutableSetOf()) { it != responseCommand },
                expectedSequence = expectedSequence,
            )
            withTimeout(timeoutMs) {
                write(ProjectorProtocol.frame(expectedSequence, command, payload))
                while (true) {
                    // A null receive is treated as a timeout with no data, and the loop keeps
                    // polling until withTimeout(timeoutMs) ends the whole exchange.
                    val bytes = receive() ?: continue
                    for (event in decoder.append(bytes)) when (event) {
                        is StreamEvent.Frame -> if (event.value.sequence == expectedSequence && event.value.command == responseCommand) {
                            return@withTimeout event.value
                        }
                        is StreamEvent.Malformed -> throw ProtocolFailure(event.error)
                    }
                }
                throw IllegalStateException()
            }
        }
    } catch (error: BleBusyException) {
        throw error
    } catch (e: TimeoutCancellationException) {
        // A missed reply leaves the stream position unknown, so the link is closed before the
        // timeout is reported.
        close()
        throw BluetoothFailure("等待投影仪蓝牙应答超时，请重新连接。")
    } catch (error: Exception) {
        close()
        throw error
    }

    private fun permissionLost() {
        fail(BluetoothFailure(BluetoothAccess.PERMISSION_REQUIRED.message, BluetoothAccess.PERMISSION_REQUIRED))
    }

    override suspend fun disconnectForShutdown(): Unit = withContext(Dispatchers.Main.immediate) {
        if (!mutex.tryLock()) throw BleBusyException()
        try {
            requirePermission()
            // Shutdown is refused unless the link is still open and fully ready.
            val connection = gatt?.takeIf { !closed && connected.value }
                ?: throw BluetoothFailure("蓝牙连接已变化，请刷新设备状态后重试。")
            val reply = CompletableDeferred<Unit>()
            disconnectReply = reply
            // closed is set before disconnect() so that the normal callback path ignores the
            // resulting state change.
            closed = true
            connection.disconnect()
            // Waits 3 seconds for STATE_DISCONNECTED. Whether it succeeds or fails, the finally
            // block still closes the GATT.
            if (withTimeoutOrNull(3_000) { reply.await() } == null) {
                throw BluetoothFailure("尚未确认蓝牙断开，请稍后重试关机。")
            }
        } finally {
            disconnectReply = null
            close()
            mutex.unlock()
        }
    }

    private fun fail(error: Exception) {
        // Each deferred completes only once, so stages that already succeeded are unaffected, and
        // only pending waiters receive this error.
        linked.completeExceptionally(error)
        ready.completeExceptionally(error)
        notifications?.close(error)
        writeCompletion?.completeExceptionally(error)
        close()
    }

    override fun close() {
        // Set immediately, not in the posted cleanup, so that callbacks stop being accepted at
        // once.
        closed = true
        val cleanup = Runnable {
            mutableConnected.value = false
            val error = BluetoothFailure("投影仪蓝牙连接已断开，请重新连接。")
            disconnectReply?.completeExceptionally(error)
            linked.completeExceptionally(error)
            ready.completeExceptionally(error)
            notifications?.close(error)
            writeCompletion?.completeExceptionally(error)
            val previous = gatt
            gatt = null
            write = null
            notify = null
            descriptor = null
            // runCatching keeps an exception from disconnect() or close() from interrupting the
            // rest of the cleanup.
            runCatching { previous?.disconnect() }
            runCatching { previous?.close() }
        }
        // GATT state is only touched on the handler's thread.
        if (Looper.myLooper() == handler.looper) cleanup.run() else handler.post(cleanup)
    }

    companion object {
        /**
         * UUIDs of the 0xAE30 service, the 0xAE01 write characteristic and the 0xAE02 notify
         * characteristic that onServicesDiscovered requires.
         */
        const val SERVICE = "0000ae30-0000-1000-8000-00805f9b34fb"
        const val WRITE = "0000ae01-0000-1000-8000-00805f9b34fb"
        const val NOTIFY = "0000ae02-0000-1000-8000-00805f9b34fb"
    }
}
