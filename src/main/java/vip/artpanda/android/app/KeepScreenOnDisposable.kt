/*
 * On disposal, restores the host view's keepScreenOn flag to the earlier value captured at
 * creation.
 */
package vip.artpanda.android.app

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val upgrading: Boolean,
    private val hostView: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // When upgrading was false, the flag is left untouched.
        if (upgrading) hostView.keepScreenOn = previous
    }
}
