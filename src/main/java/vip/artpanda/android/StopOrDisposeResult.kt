/*
 * Handles the stop-or-dispose end of a lifecycle start/stop effect by marking the activity's
 * deletion model as no longer in the foreground.
 */
package vip.artpanda.android

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

private class StopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
    private val activity: MainActivity,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        activity.deletionModel.setForeground(false)
    }
}
