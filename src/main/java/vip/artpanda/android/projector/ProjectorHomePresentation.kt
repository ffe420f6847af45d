/*
 * Turns one ProjectorHomeInput snapshot into the home screen's UiState in a single pass, keeping
 * no state between calls. It first discards inputs tied to another account, plan or peer context.
 * It then resolves the Bluetooth target and the Wi-Fi device list; when a complete Bluetooth flow
 * is active, saved history overrides both. Next it picks the selected device, keeps network and
 * power readings only when they match that choice, and chooses notice text by a fixed priority.
 * The finished card state also decides whether LAN observation may proceed.
 */
package vip.artpanda.android.projector

import kotlin.Pair

object ProjectorHomePresentation {
    fun derive(input: ProjectorHomeInput): ProjectorHomeUiState {
        val history = input.history
        // Only a complete selected history entry counts; an incomplete one leaves the screen on
        // the non-connected path.
        val authoritativeHistory = history.selected?.takeIf { it.complete }
        val connectedFlow =
            input.flow.mode == ProjectorHomeMode.BLUETOOTH &&
                authoritativeHistory != null &&
                !input.flow.replacing
        // A plan that belongs to a different account is treated as absent.
        val currentPlan =
            input.plan?.takeIf { it.accountId == input.account }
        // Recovery state applies only when it names the current plan and the same peer context.
        // Otherwise an empty SavedWifiRecoveryState replaces it, so an old message or busy flag
        // does not carry over.
        val actionableRecovery =
            input.recovery.takeIf {
                currentPlan != null && it.planId == currentPlan.id && it.context == input.peer?.context
            } ?: SavedWifiRecoveryState()

        // Declared var because the connected flow and the peer-id lookup below may overwrite it.
        var bluetoothTarget =
            ProjectorHomePolicy.bluetoothName(
                input.session,
                input.account,
                input.devices.catalog,
                history.networks,
                input.peer,
                currentPlan,
            )
        var connectedLive =
            ProjectorHomePolicy.bluetoothLive(input.session, input.account, input.peer, currentPlan)
        var wifiDevices =
            ProjectorHomePolicy.devices(
                history,
                input.devices.catalog,
                input.hotspot.connectedSsid,
                bluetoothTarget,
            )
        // In the connected flow the saved history entry overrides the Bluetooth target and the
        // device list is rebuilt around it.
        if (connectedFlow) {
            // connectedFlow is true only when authoritativeHistory is non-null, so the assertion
            // holds here.
            val selected = authoritativeHistory!!
            val savedName =
                WorkbenchSelectionPolicy.hotspotName(selected.deviceId, history.hotspots.names)
                    ?: selected.name
            bluetoothTarget = savedName
            // A verified id wins over a saved id, and liveness survives only when that id equals
            // the saved device's id.
            val activeId = input.peer?.verifiedDeviceId ?: input.peer?.savedDeviceId
            connectedLive = connectedLive && activeId == selected.deviceId
            // The saved name goes first if missing, duplicates are dropped and forgotten names
            // removed. The saved name is also dropped when any forgotten name resolves to the
            // selected device. Example: names [A, B] with saved name C give [C, A, B].
            val authoritativeNames =
                history.hotspots.names.toMutableList()
                    .apply { if (!contains(savedName)) add(0, savedName) }
                    .distinct()
                    .filterNot { history.hotspots.isForgotten(it) }
                    .filterNot {
                        it == savedName &&
                            history.hotspots.forgotten.any { name ->
                                WorkbenchSelectionPolicy.hotspotName(selected.deviceId, listOf(name)) != null
                            }
                    }
            // An existing entry with the same name is reused. Otherwise the saved name gets a
            // record built from history, using a network whose identity matches or else the
            // routing hint, and any other name becomes a bare name-only device.
            wifiDevices =
                authoritativeNames.map { name ->
                    wifiDevices.firstOrNull { it.name == name } ?: run {
                        if (name == savedName) {
                            WorkbenchDevice(
                                name,
                                selected.deviceId,
                                selected.peer != null,
                                history.networks.firstOrNull { it.identity.matches(selected.deviceId) }
                                    ?: selected.routingHint(),
                            )
                        } else {
                            WorkbenchDevice(name)
                        }
                    }
                }
        }
        // Display names are filled in once the list is final, on both paths.
        wifiDevices =
            wifiDevices.map { device ->
                device.copy(bluetoothDisplayName = ProjectorHomePolicy.bluetoothDisplayName(device, input.devices.catalog, authoritativeHistory))
            }
        (input.peer?.verifiedDeviceId ?: input.peer?.savedDeviceId)?.let { id ->
            wifiDevices.firstOrNull { it.deviceId == id }?.let {
                bluetoothTarget = it.name
            }
        }
        val selectedName =
            ProjectorHomePolicy.selectedName(
                wifiDevices,
                input.focused,
                input.lan.ready?.hotspotSsid,
                bluetoothTarget,
            )
        val record = wifiDevices.firstOrNull { it.name == selectedName }
        // Network state is kept only if it was observed for this session, this selected name and
        // this record. Otherwise the default WorkbenchPowerState is used, so changing the
        // selection clears stale readings.
        val network =
            input.network.takeIf {
                it.observation?.accountSession == input.session &&
                    it.observation?.selectedName == selectedName &&
                    it.observation?.record == record?.record
            } ?: WorkbenchPowerState()
        // Power needs a live Bluetooth link and a matching context. Otherwise it is null, which
        // maps to UNKNOWN and no polling below.
        val power =
            input.power?.takeIf { connectedLive && it.context == input.peer?.context }
        // With a current plan, any discovery phase in this set counts as launching.
        val launching = currentPlan != null && input.devices.phase in setOf(DiscoveryPhase.IDLE, DiscoveryPhase.SCANNING, DiscoveryPhase.RESULTS, DiscoveryPhase.EMPTY, DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING)
        // In the connected flow only scanning, connecting and validating show progress; otherwise
        // launching decides.
        val scanningPhase =
            if (connectedFlow) {
                input.devices.phase in setOf(DiscoveryPhase.SCANNING, DiscoveryPhase.CONNECTING, DiscoveryPhase.VALIDATING)
            } else {
                launching
            }
        // The hotspot notice is hidden when idle or joined. While joining or verifying it shows
        // only if the chosen SSID is not yet in the device list, and any other phase shows it.
        val hotspotNotice =
            when (input.hotspot.phase) {
                HotspotPhase.IDLE, HotspotPhase.JOINED -> false
                HotspotPhase.JOINING, HotspotPhase.VERIFYING -> wifiDevices.none { it.name == input.hotspot.selectedSsid }
                else -> true
            }
        // The first matching branch wins. When a plan exists but has neither a failure nor a
        // recovery message, there is no notice at all, even if a reconnect or LAN message is
        // present.
        val noticeTitle: Pair<String, String?>? =
            when {
                currentPlan != null && input.devices.phase == DiscoveryPhase.FAILED ->
                    (if (!connectedLive) "蓝牙连接失败" else "Wi-Fi 连接未完成") to input.devices.error.orEmpty()
                currentPlan != null && actionableRecovery.message != null -> "Wi-Fi 连接未完成" to actionableRecovery.message
                currentPlan != null -> null
                connectedFlow && input.devices.phase == DiscoveryPhase.FAILED -> "设备连接提示" to input.devices.error.orEmpty()
                input.reconnect.message != null -> "设备连接提示" to input.reconnect.message
                input.lan.phase == LanConnectionPhase.VERIFYING -> "正在核验设备" to "正在通过 Wi-Fi 读取所选投影仪的身份与运行状态。"
                input.lan.phase == LanConnectionPhase.FAILED -> "设备连接待确认" to input.lan.message.orEmpty()
                hotspotNotice -> HotspotPresentation.title(input.hotspot) to HotspotPresentation.detail(input.hotspot)
                else -> null
            }
        val cardState =
            WorkbenchUiState(
                devices = wifiDevices,
                selectedName = selectedName,
                bluetoothName = bluetoothTarget,
                bluetoothConnected = connectedLive,
                bluetoothPower = power?.observed ?: ObservedPower.UNKNOWN,
                bluetoothPolling = power?.polling == true,
                network = network,
                connecting =
                    input.reconnect.planning ||
                        scanningPhase ||
                        actionableRecovery.busy ||
                        input.lan.phase == LanConnectionPhase.VERIFYING ||
                        input.hotspot.busy,
                noticeTitle = noticeTitle?.first,
                noticeDetail = noticeTitle?.second.orEmpty(),
                noticeDescribesWifi = connectedLive && actionableRecovery.phase == SavedWifiRecoveryPhase.PENDING,
                showDisconnectedNotice = currentPlan != null,
                deviceWifi =
                    if (connectedLive && bluetoothTarget == selectedName) {
                        actionableRecovery.wifi
                    } else {
                        null
                    },
            )
        // In the connected flow observation only requires the selected name to differ from the
        // suppressed one; otherwise the policy decides.
        val observationAllowed =
            if (connectedFlow) {
                cardState.selectedName != input.suppressed
            } else {
                ProjectorHomePolicy.mayObserveLan(
                    input.session,
                    input.account,
                    cardState.selected,
                    input.suppressed,
                    input.peer,
                    currentPlan,
                )
            }
        // The screen shows loading while either the history or the device catalog is still
        // unloaded.
        return ProjectorHomeUiState(
            workbench = cardState,
            connectedScene = connectedFlow,
            loading = !history.loaded || !input.devices.catalogLoaded,
            historyError = history.error,
            hotspot = input.hotspot,
            mayObserveLan = observationAllowed,
        )
    }
}
