/*
 * Binds a context so that save-failure reporting can be passed as a no-argument callback.
 */
package vip.artpanda.android.projector

import android.content.Context

private class ReportSaveFailureAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        reportSaveFailure(context)
    }
}
