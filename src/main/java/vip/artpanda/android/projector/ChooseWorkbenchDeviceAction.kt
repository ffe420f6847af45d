/*
 * Forwards each chosen device string unchanged to the model's workbench selection.
 */
package vip.artpanda.android.projector

private class ChooseWorkbenchDeviceAction(
    private val model: DeviceViewModel,
) : (String) -> Unit {
    override fun invoke(device: String) {
        model.chooseWorkbenchDevice(device)
    }
}
