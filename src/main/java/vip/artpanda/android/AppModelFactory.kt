/*
 * Builds an AppSessionViewModel from the activity's services and model for any requested class, so
 * the cast to T is unchecked.
 */
package vip.artpanda.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import vip.artpanda.android.app.AppSessionViewModel

internal class AppModelFactory(private val activity: MainActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AppSessionViewModel(activity.services, activity.model) as T
    }
}
