/*
 * Chooses how to project to the selected device, trying Wi-Fi proof first and then a Bluetooth
 * context. It returns null when the card cannot project or nothing matches.
 */
package vip.artpanda.android.projector

object ProjectorHomeProjectionPolicy {
    fun choose(session: String, ui: ProjectorHomeUiState, peer: WifiLiveConnection?): ProjectorHomeProjection? {
        val state = ui.workbench.takeIf { it.canProject && it.live } ?: return null
        val selected = state.selected ?: return null
        val projection = state.network.proof
        // Wi-Fi is used only when LAN is available, was observed for this session and its proof
        // matches the selected id.
        if (state.hasLan && state.network.observation?.accountSession == session && projection?.identity?.matches(selected.deviceId.orEmpty()) == true) {
            return ProjectorHomeProjection(session, selected.name, wifi = projection)
        }
        val id = peer?.verifiedDeviceId ?: peer?.savedDeviceId
        // Without a device id, matching falls back to the peer device's name.
        val matches = selected.deviceId?.let { id == it } ?: (peer?.device?.name == selected.name)
        if (!state.hasBle || !matches) return null
        // Bluetooth needs the same session and a currently connected link.
        return peer?.context?.takeIf { it.accountSession == session && peer.link.connected.value == true }?.let { ProjectorHomeProjection(session, selected.name, bluetooth = it) }
    }
}
