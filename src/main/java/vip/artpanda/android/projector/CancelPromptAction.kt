/*
 * Zero-argument callback that asks the projection mode controller to cancel its prompt.
 */
package vip.artpanda.android.projector

internal class CancelPromptAction(
    private val controller: WorkbenchProjectionModeController,
) : () -> Unit {
    override fun invoke() {
        controller.cancelPrompt()
    }
}
