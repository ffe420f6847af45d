/*
 * Forwards each WorkbenchDevice passed to this callback to the model's workbench Wi-Fi
 * configuration.
 */
package vip.artpanda.android.projector

private class ConfigureWorkbenchWifiAction(
    private val model: DeviceViewModel,
) : (WorkbenchDevice) -> Unit {
    override fun invoke(device: WorkbenchDevice) {
        model.configureWorkbenchWifi(device)
    }
}
