package vip.artpanda.android.projector

private class SavedReconnectRestoredCheck(
    private val model: DeviceViewModel,
    private val selection: SelectedProjectorEdit,
    private val current: suspend () -> Boolean,
) {
    suspend operator fun invoke(): Boolean {
        // Ownership and selection are checked first, so current() never runs if either fails.
        if (!model.ownerNow() || !model.selectedProjector.accepts(selection)) return false
        // An unknown Wi-Fi state (null) does not block the restore; only a definite "not connected" does.
        return current() && model.phonePlatform.isWifiConnected() != false
    }
}
