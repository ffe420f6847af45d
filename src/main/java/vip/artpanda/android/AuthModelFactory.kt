/*
 * Builds an AuthViewModel from the activity's API, repository and Google client for any requested
 * class. Provider sign-out is supplied as a lambda that calls the Google client's signOut with the
 * same services.
 */
package vip.artpanda.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import vip.artpanda.android.auth.AuthViewModel

internal class AuthModelFactory(private val activity: MainActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AuthViewModel(
            api = activity.services.api,
            repository = activity.services.repository,
            google = activity.services.google,
            onProviderSignOut = { activity.services.google.signOut(activity.services) },
        ) as T
    }
}
