/*
 * Holds an account's profile for kotlinx.serialization, mapping snake_case JSON keys to
 * properties; avatar_url alone has a default, so it may be missing and decodes to null.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountProfile(
    @SerialName("public_id") val publicId: String,
    val nickname: String,
    val bio: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val language: String,
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean,
)
