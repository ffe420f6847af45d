/*
 * Reads the session's locally stored profile; initProfileCoroutine calls this on Dispatchers.IO.
 */
package vip.artpanda.android.profile

import vip.artpanda.android.auth.AccountProfile

internal suspend fun ProfileViewModel.loadProfileFromLocal(): AccountProfile? =
    local.profile(session.id)
