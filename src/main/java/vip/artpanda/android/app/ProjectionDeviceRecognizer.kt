package vip.artpanda.android.app

import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

/** Shows the connection QR for the current target when its identity matches the given id. */
internal class ProjectionDeviceRecognizer(private val runtime: AccountAppRuntime) :
    suspend (String) -> Unit {
    override suspend fun invoke(id: String) {
        // No target, no Wi-Fi record or a non-matching identity all fail alike with
        // INVALID_IDENTITY.
        val record = runtime.currentTarget()?.wifi?.takeIf { it.identity.matches(id) }
            ?: throw LanException(LanError.INVALID_IDENTITY)
        runtime.devices.lanControl.showConnectionQr(record) {
            // Re-reads the target when checked, so it turns false once another device is current.
            runtime.currentTarget()?.deviceId == id
        }
    }
}
