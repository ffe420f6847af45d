/*
 * Verifies the current projector target for each selected item in a coroutine, then passes the
 * item and the verified device record to accept, or the error to failure. A version counter shared
 * by select, cancel and close marks the current job; each selection bumps it and cancels the prior
 * job, so only the latest result is delivered.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.WifiDeviceRecord

class ProjectionImageSelection<T>(
    private val scope: CoroutineScope,
    private val target: () -> ProjectionDeviceTarget?,
    private val network: ProjectionNetworkCheck,
    private val accept: (T, WifiDeviceRecord) -> Unit,
    private val failure: (Exception) -> Unit,
) : Closeable {
    private var version: Long = 0
    private var closed = false
    private var job: Job? = null

    fun select(item: T) {
        if (closed || !scope.isActive) return
        cancel()
        // This is read after cancel() increments version, so the token stays current until the
        // next select, cancel or close.
        val token = version
        job = scope.launch {
            try {
                val selected = target() ?: throw LanException(LanError.TARGET_CHANGED)
                val proof = network.verify(selected)
                proof.check()
                ensureActive()
                // A newer selection or close() makes this result stale.
                if (closed || token != version) return@launch
                // The target is read again after the suspending verify, so a device switch during
                // verification is reported rather than accepted.
                if (target()?.deviceId != selected.deviceId) {
                    throw LanException(LanError.TARGET_CHANGED)
                }
                accept(item, proof.record)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (!closed && token == version && isActive) failure(exception)
            } finally {
                // A stale job must not clear a newer job's reference.
                if (token == version) job = null
            }
        }
    }

    fun cancel() {
        version += 1
        job?.cancel()
        job = null
    }

    override fun close() {
        closed = true
        cancel()
    }
}
