/*
 * Finishes forgetting a device. It checks currency through the model, removes the stored device
 * record, and then clears the selection. The selection is cleared in every case when
 * `clearSelection` is set; otherwise it is cleared only when it points at the forgotten device.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException

internal suspend fun finishForgetConfirmedDevice(
    deviceId: String?,
    model: DeviceViewModel,
    clearSelection: Boolean,
    isCurrent: suspend () -> Boolean,
) {
    DeviceViewModel.forgetConfirmedDeviceCheckCurrent(model, isCurrent)
    if (deviceId != null) {
        val removed = model.wifiDevices.forget(model.session.id, deviceId)
        // A failed removal becomes cancellation, so the selection is not cleared for a device that
        // is still stored.
        if (!removed) throw CancellationException()
    }
    // With `clearSelection` false and `deviceId` "a", the selection clears only if its snapshot's
    // `deviceId` is "a"; a null `deviceId` leaves it untouched.
    if (!clearSelection) {
        if (deviceId != null) {
            val current = model.selectedProjector.snapshot(model.session.id)
            if (current?.deviceId == deviceId) {
                model.selectedProjector.clear(model.session.id)
            }
        }
        return
    }
    model.selectedProjector.clear(model.session.id)
}
