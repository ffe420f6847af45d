/*
 * Runs the controller's requireCurrent check every time this function value is called.
 */
package vip.artpanda.android.support

private class InboxRequireCurrent(private val controller: SupportController) : () -> Unit { override fun invoke() { controller.requireCurrent() } }
