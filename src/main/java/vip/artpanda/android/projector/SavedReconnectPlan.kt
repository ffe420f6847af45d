/*
 * Carries one resolved reconnect target; each instance gets a fresh random id unless one is
 * passed, and accepts checks a discovered device against that target.
 */
package vip.artpanda.android.projector

import java.util.UUID

// A reconnect target resolved from saved state. The id identifies one reconnect attempt.
data class SavedReconnectPlan(
    val displayName: String,
    val targetName: String?,
    val peer: String?,
    val expectedDeviceId: String?,
    val savedWifi: WifiDeviceRecord?,
    val accountId: String?,
    val id: String = UUID.randomUUID().toString()
) {
    val hasSavedWifi: Boolean get() = savedWifi != null
    /**
     * Two null accounts count as equal, a null targetName always rejects, and a null peer accepts
     * any address.
     */
    fun accepts(address: String, name: String, account: String?): Boolean =
        this.accountId == account &&
            targetName != null &&
            ProjectorAdvertisement.sameAdvertisedIdentity(targetName, name) &&
            (peer == null || peer == address)
}
