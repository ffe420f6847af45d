/*
 * Clears saved Wi‑Fi networks through WifiRemovalEffects, which supplies snapshots, per-network
 * status, forgetting, pauses, a clock and progress reporting. clearAll waits for a ready snapshot
 * and lists the networks. It then forgets each non-current network and polls until that network
 * reads as forgotten, failing with NETWORK_CHANGED if the current network or online state shifts.
 * The current network is forgotten last. Its confirmation tolerates transport errors and can fall
 * back to Bluetooth AP checks, and resumeFinal repeats only that last confirmation.
 */
package vip.artpanda.android.projector

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Forgets every saved network other than the current one first, and the
 *  current network last. */
internal object WifiRemovalWorkflow {
    private fun fail(kind: WifiRemovalFailure): Nothing {
        throw WifiRemovalException(kind)
    }

    /**
     * True only for LanException kinds meaning the link is unreachable. confirmFinal counts these
     * and resumeFinal expects them, while any other error is rethrown.
     */
    private fun unavailable(error: Exception): Boolean =
        (error is LanException &&
            error.kind in setOf(LanError.TRANSPORT, LanError.ROUTE_UNAVAILABLE,
                LanError.HOTSPOT_NOT_CONNECTED))

    /**
     * Polls read() until a snapshot is ready, pausing between tries, and fails BUSY once the clock
     * passes now() plus 8000 ms. A ready first read returns without any pause.
     */
    private suspend fun ready(e: WifiRemovalEffects): WifiRemovalSnapshot {
        val deadline = e.now() + 8_000
        while (true) {
            coroutineContext.ensureActive()
            val snapshot = e.read()
            if (snapshot.ready) return snapshot
            e.pause()
            if (e.now() >= deadline) fail(WifiRemovalFailure.BUSY)
        }
    }

    suspend fun clearAll(e: WifiRemovalEffects) {
        val initial = ready(e)
        val networks = e.networks(initial)
        // A second ready snapshot taken after listing catches a change of current network or
        // online state while the list was fetched.
        val inventory = ready(e)
        if (inventory.currentHex != initial.currentHex || inventory.online != initial.online)
            fail(WifiRemovalFailure.NETWORK_CHANGED)
        // current is null when initial.currentHex matches no listed network.
        val current = networks.firstOrNull { it.hex == initial.currentHex }
        val nonCurrent = networks.filter { it.hex != initial.currentHex }
        var completed = 0
        for (network in nonCurrent) {
            // Every iteration re-checks the current network before touching another. A network
            // already forgotten is skipped but still counted.
            if (ready(e).currentHex != initial.currentHex)
                fail(WifiRemovalFailure.NETWORK_CHANGED)
            var status = e.status(network)
            if (status.connected) fail(WifiRemovalFailure.NETWORK_CHANGED)
            if (!status.forgotten) {
                e.forget(network)
                confirm(network, e)
            }
            completed++
            e.progress(completed, networks.size)
        }
        if (nonCurrent.isNotEmpty() || current == null) {
            // After re-listing, any network other than the current one fails. When current is
            // null, any remaining network fails.
            if (e.networks(ready(e)).any { it.hex != current?.hex })
                fail(WifiRemovalFailure.NETWORK_CHANGED)
        }
        // With no current network there is nothing to forget last. Two ready snapshots a pause
        // apart must both be offline.
        if (current == null) {
            val first = ready(e)
            e.pause()
            val second = ready(e)
            if (first.online || second.online) fail(WifiRemovalFailure.UNCONFIRMED)
            coroutineContext.ensureActive()
            e.progress(networks.size, networks.size)
            return
        }
        if (ready(e).currentHex != current.hex)
            fail(WifiRemovalFailure.NETWORK_CHANGED)
        e.forget(current)
        e.acceptedFinalRequest(networks.size)
        confirmFinal(current, e)
        coroutineContext.ensureActive()
        e.progress(networks.size, networks.size)
    }

    /**
     * Polls until the status reads forgotten or confirmationMs passes. BUSY from ready() is
     * treated as a retry, so a slow snapshot doesn't end the wait, while other failures propagate.
     */
    private suspend fun confirm(network: WifiRemovalNetwork, e: WifiRemovalEffects) {
        val deadline = e.now() + e.confirmationMs
        while (true) {
            try {
                val snapshot = ready(e)
                if (snapshot.ready && e.status(network).forgotten) return
            } catch (error: WifiRemovalException) {
                if (error.kind != WifiRemovalFailure.BUSY) throw error
            }
            e.pause()
            if (e.now() >= deadline) fail(WifiRemovalFailure.UNCONFIRMED)
        }
    }

    private suspend fun confirmFinal(network: WifiRemovalNetwork, e: WifiRemovalEffects) {
        val deadline = e.now() + e.confirmationMs
        var transportFailures = 0
        var saved = false
        while (true) {
            coroutineContext.ensureActive()
            try {
                val first = e.read()
                // Success needs an offline ready snapshot, the network reported forgotten, and
                // then a second offline snapshot that lists no networks.
                if (first.ready && !first.online) {
                    val networkStatus = e.status(network)
                    saved = networkStatus.saved
                    if (networkStatus.forgotten) {
                        val second = e.read()
                        if (second.ready && !second.online &&
                            e.networks(second).isEmpty()) return
                    }
                }
                // Any attempt that completes without throwing resets the count, so the fallback
                // needs two consecutive unavailable errors.
                transportFailures = 0
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                if (unavailable(error)) {
                    transportFailures++
                } else if ((error as? WifiRemovalException)?.kind != WifiRemovalFailure.BUSY) {
                    throw error
                }
            }
            // After repeated transport failures, fall back to the Bluetooth AP check
            // unless the network was last reported as still saved.
            if (transportFailures >= 2 && !saved) {
                try {
                    if (e.confirmBluetoothAP()) {
                        e.pause()
                        if (e.confirmBluetoothAP()) return
                    }
                } catch (error: kotlinx.coroutines.CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                    // Probe failures are ignored; polling goes on until the deadline.
                }
            }
            e.pause()
            if (e.now() >= deadline) fail(WifiRemovalFailure.UNCONFIRMED)
        }
    }

    /**
     * A successful read means the network is still reachable. The WifiRemovalException from fail
     * lands in the generic catch, is not unavailable, and is rethrown as NETWORK_CHANGED.
     */
    suspend fun resumeFinal(e: WifiRemovalEffects) {
        // Both reads must fail as unavailable; a reachable network means it changed.
        repeat(2) {
            coroutineContext.ensureActive()
            try {
                e.read()
                fail(WifiRemovalFailure.NETWORK_CHANGED)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (error: Exception) {
                if (unavailable(error)) e.pause() else throw error
            }
        }
        // Require two positive Bluetooth AP confirmations separated by a pause.
        if (!e.confirmBluetoothAP()) fail(WifiRemovalFailure.UNCONFIRMED)
        e.pause()
        if (!e.confirmBluetoothAP()) fail(WifiRemovalFailure.UNCONFIRMED)
    }
}
