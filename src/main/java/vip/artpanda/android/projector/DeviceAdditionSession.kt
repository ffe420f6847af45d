/*
 * Holds one immutable add-device flow; choosing an address yields a new copy rather than changing
 * the session.
 */
package vip.artpanda.android.projector

import java.util.UUID

/** One device-addition flow, bound to the account and login that started it. */
data class DeviceAdditionSession(
    val account: String,
    val login: String,
    val id: String = UUID.randomUUID().toString(),
    val selectedAddress: String? = null,
) {
    fun selected(
        address: String,
        liveAddresses: Set<String>,
        account: String,
        login: String,
    ): DeviceAdditionSession? {
        // Null rejects a caller from another account or login, an empty account, a second
        // selection, or an address not currently live.
        if (
            this.account != account ||
            this.login != login ||
            account.isEmpty() ||
            selectedAddress != null ||
            address !in liveAddresses
        ) {
            return null
        }
        return copy(selectedAddress = address)
    }
}
