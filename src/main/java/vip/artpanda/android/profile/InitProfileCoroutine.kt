package vip.artpanda.android.profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.artpanda.android.auth.AccountProfile

internal suspend fun ProfileViewModel.initProfileCoroutine(
    initialProfile: AccountProfile?,
) {
    if (initialProfile != null) {
        applyProfile(initialProfile)
        // A profile that is passed in is shown at once and skips the local read.
        return reloadProfile()
    }
    // No profile was handed in: fall back to the locally stored one before reloading.
    val snap = withContext(Dispatchers.IO) { loadProfileFromLocal() }
    // A null snapshot leaves state unchanged, and reloadProfile still runs.
    snap?.let { applyProfile(it) }
    reloadProfile()
}
