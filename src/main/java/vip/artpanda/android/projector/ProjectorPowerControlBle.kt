/*
 * Carries out PowerControlBleOperations over a ProjectorLink, building a fresh exchange object on
 * every call that shares the injected elapsed clock. power hands its work to PowerExchange, while
 * identity sends a device-info request through LegacyWifiExchange inside link.operation and parses
 * the reply frame.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ProjectorPowerControlBle(
    private val elapsed: () -> Long,
) : PowerControlBleOperations {
    override suspend fun power(
        link: ProjectorLink,
        query: Boolean,
        isCurrent: suspend () -> Boolean,
        onUpdate: (PowerSnapshot) -> Unit,
    ): PowerSnapshot {
        return PowerExchange(elapsed).run(link, query, isCurrent = isCurrent, onUpdate = onUpdate)
    }

    override suspend fun identity(
        link: ProjectorLink,
        isCurrent: suspend () -> Boolean,
    ): DeviceInfo {
        val frame = link.operation {
            LegacyWifiExchange(elapsed).request(
                channel = this,
                frame = ProjectorProtocol.deviceInfoRequest(nextSequence()),
                attempts = 12,
                isCurrent = isCurrent,
            )
        }
        // Before parsing, a cancelled coroutine or a request that isCurrent reports as superseded
        // ends in a CancellationException, so the reply is dropped rather than returned.
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw CancellationException()
        return ProjectorProtocol.deviceInfo(frame)
    }
}
