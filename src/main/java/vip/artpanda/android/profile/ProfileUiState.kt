/*
 * Holds the profile screen's state: the loaded account profile and security data, editable name
 * and bio, current and draft avatar bitmaps, and separate busy flags and error messages for the
 * general, security and legal areas. Every field has a default, so ProfileUiState() is an empty
 * idle state.
 */
package vip.artpanda.android.profile

import android.graphics.Bitmap
import vip.artpanda.android.auth.AccountProfile
import vip.artpanda.android.auth.AccountSecurity
import vip.artpanda.android.auth.LegalContent
import vip.artpanda.android.auth.LegalSummary

data class ProfileUiState(
    val profile: AccountProfile? = null,
    val security: AccountSecurity? = null,
    val navigation: PersonalNavigation = PersonalNavigation(),
    val name: String = "",
    val bio: String = "",
    val avatar: Bitmap? = null,
    val draftAvatar: Bitmap? = null,
    val avatarChanged: Boolean = false,
    val imageLoading: Boolean = false,
    val saving: Boolean = false,
    val preferenceBusy: Boolean = false,
    val securityLoading: Boolean = false,
    val securityError: String? = null,
    val error: String? = null,
    val loading: Boolean = false,
    val documents: List<LegalSummary> = emptyList(),
    val document: LegalContent? = null,
    val legalLoading: Boolean = false,
    val legalError: String? = null
)
