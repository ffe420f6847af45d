/*
 * Returns the activity's ViewModelStore when invoked, so ViewModels kept there are scoped to it.
 */
package vip.artpanda.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ActivityStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
