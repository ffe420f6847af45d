/*
 * Reads the current SSID on demand and publishes it as a StateFlow. load cancels any earlier read,
 * bumps generation and publishes the access status at once. Only when access is READY does it
 * launch a read limited to three seconds. A result is published only if no later load or clear has
 * changed generation, so stale reads are dropped.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhoneWifiReader(
    private val platform: PhoneWifiPlatform,
    private val scope: CoroutineScope,
) {
    private val mutable = MutableStateFlow(PhoneWifiState())
    val state: StateFlow<PhoneWifiState> = mutable.asStateFlow()
    private var generation = 0L
    private var job: Job? = null

    fun load() {
        job?.cancel()
        val token = ++generation
        val access = platform.access()
        mutable.value =
            PhoneWifiState(
                loading = access == PhoneWifiAccess.READY,
                access = access,
            )
        if (access != PhoneWifiAccess.READY) return
        job =
            scope.launch {
                val ssid =
                    try {
                        // A timeout or any ordinary exception gives a null ssid, which is
                        // published as an empty string.
                        withTimeoutOrNull(3_000) { platform.currentSsid() }
                    } catch (error: CancellationException) {
                        // Cancellation from load or clear is rethrown so the coroutine actually
                        // stops.
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                if (token == generation) {
                    // Access is checked again because it may change during the read; if it is no
                    // longer READY, the ssid is published as empty.
                    val finalAccess = platform.access()
                    mutable.value =
                        PhoneWifiState(
                            ssid = if (finalAccess == PhoneWifiAccess.READY) ssid.orEmpty() else "",
                            access = finalAccess,
                        )
                }
            }
    }

    fun clear() {
        // Bumping generation makes a read that finishes after this point fail the token check even
        // if it misses the cancellation.
        generation++
        job?.cancel()
        job = null
        mutable.value = PhoneWifiState()
    }
}
