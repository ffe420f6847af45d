/*
 * Screen state for adding a device: presented while any session exists, and browsing only until
 * that session has an address.
 */
package vip.artpanda.android.projector

data class DeviceAdditionState(
    val session: DeviceAdditionSession? = null,
    val selecting: Boolean = false,
    val selectionFailed: Boolean = false,
) {
    val presented: Boolean
        get() = session != null
    val browsing: Boolean
        get() = session != null && session.selectedAddress == null
}
