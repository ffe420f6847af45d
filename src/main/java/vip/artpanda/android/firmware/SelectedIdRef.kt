/*
 * Returns the id the runtime reports as selected, typed as non-null.
 */
package vip.artpanda.android.firmware

private class SelectedIdRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    operator fun invoke(): String = runtime.selectedId()
}
