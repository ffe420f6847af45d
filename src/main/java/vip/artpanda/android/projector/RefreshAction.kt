/*
 * Zero-argument callback that asks the projection mode controller to refresh.
 */
package vip.artpanda.android.projector

internal class RefreshAction(
    private val controller: WorkbenchProjectionModeController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}
