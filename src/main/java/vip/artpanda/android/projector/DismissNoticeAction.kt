/*
 * Zero-argument callback that tells the projection mode controller to dismiss its notice.
 */
package vip.artpanda.android.projector

internal class DismissNoticeAction(
    private val controller: WorkbenchProjectionModeController,
) : () -> Unit {
    override fun invoke() {
        controller.dismissNotice()
    }
}
