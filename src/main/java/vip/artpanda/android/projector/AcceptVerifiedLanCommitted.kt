/*
 * Saves the selected projector edit under the session id only after the LAN record is accepted as
 * current; `&&` skips the save when acceptance fails.
 */
package vip.artpanda.android.projector

internal suspend fun acceptVerifiedLanCommitted(
    model: DeviceViewModel,
    saved: SelectedProjectorSnapshot,
    edit: SelectedProjectorEdit,
    record: WifiDeviceRecord,
): Boolean =
    DeviceViewModel.acceptVerifiedLanCurrent(model, record) &&
        model.selectedProjector.save(model.session.id, saved, edit)
