/*
 * Asks the selected-projector store to keep this edit for a Bluetooth addition, given by name and
 * address and scoped to the session.
 */
package vip.artpanda.android.projector

internal suspend fun retainForBluetooth(
    model: DeviceViewModel,
    name: String,
    address: String,
    edit: SelectedProjectorEdit,
): Boolean =
    model.selectedProjector.retainForBluetoothAddition(
        model.session.id,
        name,
        address,
        edit,
    )
