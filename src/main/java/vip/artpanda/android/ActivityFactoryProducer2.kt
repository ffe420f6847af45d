/*
 * Supplies the activity's default ViewModelProvider factory each time it is called, with no
 * caching here.
 */
package vip.artpanda.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ActivityFactoryProducer2(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
