/*
 * Completes Wi-Fi setup on the model and reports any non-cancellation exception through
 * reportSaveFailure.
 */
package vip.artpanda.android.projector

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun completeWifiSetupAction(
    model: DeviceViewModel,
    connection: ProjectorNetworkConnection,
    context: Context,
) {
    try {
        model.completeWifiSetup(connection)
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        reportSaveFailure(context)
    }
}
