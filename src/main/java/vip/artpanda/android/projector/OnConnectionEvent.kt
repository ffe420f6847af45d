package vip.artpanda.android.projector

// Default connection event handler; does nothing.
private suspend fun DeviceCoordinator.onConnectionEvent(
    name: String,
    address: String,
    check: suspend () -> Boolean,
) {
}
