package vip.artpanda.android.firmware

import java.io.Closeable

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive

import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

class FirmwareHotspotController(
    private val effects: Effects,
) : Closeable {
    private var selectedNetwork: FirmwareDeviceNetwork? = null

    // Reads from the device over its router network while the phone's Wi-Fi reaches it;
    // otherwise asks the user to switch networks and resolves the device network again.
    // A device that is not on a router is read over the hotspot.
    internal suspend fun <T> readOnDeviceNetwork(
        target: FirmwareHotspotTarget,
        initial: FirmwareDeviceNetwork,
        guard: suspend () -> Unit,
        read: suspend (FirmwareEndpoint) -> T,
    ): T {
        var network = initial
        while (true) {
            when (network) {
                is FirmwareDeviceNetwork.Router -> {
                    guard()
                    val routerAddress = network.address
                    val phoneAddress = effects.phoneWifi()
                    // With no phone Wi-Fi address, or one that does not reach the router, no read
                    // is attempted.
                    if (phoneAddress?.contains(routerAddress) == true) {
                        try {
                            val result = read(FirmwareEndpoint(routerAddress, phoneAddress))
                            // Checked again after the read so a result is returned and the network
                            // recorded only while the guard still passes.
                            guard()
                            selectedNetwork = network
                            return result
                        } catch (error: LanException) {
                            // Only identity, route and transport failures send the user to switch
                            // networks; any other LAN error propagates.
                            if (error.kind !in setOf(
                                    LanError.IDENTITY_MISMATCH,
                                    LanError.INVALID_IDENTITY,
                                    LanError.ROUTE_UNAVAILABLE,
                                    LanError.TRANSPORT,
                                )
                            ) throw error
                        } catch (error: TimeoutCancellationException) {
                            // A read timeout is retried through the network prompt, but if this
                            // coroutine itself was cancelled, ensureActive rethrows instead.
                            coroutineContext.ensureActive()
                        }
                    }
                    awaitNetwork(
                        FirmwareNetworkPrompt(network.ssid),
                    ) { effects.phoneWifi() != phoneAddress }
                    guard()
                    network = deviceNetwork(target, guard)
                    if (network !is FirmwareDeviceNetwork.Router) {
                        FirmwareDeviceNetwork.unconfirmed()
                    }
                }

                else -> {
                    selectedNetwork = FirmwareDeviceNetwork.Hotspot
                    return read(FirmwareEndpoint.HOTSPOT)
                }
            }
        }
    }
}
