/*
 * Clears the session's selected projector only while the model still owns it; otherwise it returns
 * false without clearing.
 */
package vip.artpanda.android.projector

internal suspend fun disconnectAllAndForget(model: DeviceViewModel): Boolean =
    model.ownerNow() && model.selectedProjector.clear(model.session.id)
