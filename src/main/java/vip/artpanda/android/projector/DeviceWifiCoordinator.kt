/*
 * Reads and provisions a projector's Wi-Fi through a DeviceWifiLan client and publishes progress
 * as an immutable DeviceWifiState in a StateFlow. The entry points refresh, connect and
 * reconnectLan call begin, which cancels earlier work and bumps the revision. Each then launches
 * one job whose captured token gates every later state write and store save. The private helpers
 * build on one another: requireCurrent checks the token and the target, currentPhone samples the
 * phone SSID, requireSelected picks the endpoint and verifies the device identity, readNetworks
 * fetches the filtered list, and record persists a verified record before publishing it.
 */
package vip.artpanda.android.projector

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads and provisions a projector's Wi-Fi over its LAN API.
 *
 * Only one operation runs at a time. Each operation is bound to a revision
 * token and re-checks that token and the current target after every
 * suspension point before touching state or storage.
 */
internal class DeviceWifiCoordinator(
    val hotspotSsid: String,
    private val session: String,
    private val scope: CoroutineScope,
    private val store: WifiDeviceStore,
    private val lan: DeviceWifiLan,
    private val phoneSsid: suspend () -> String?,
    private val isCurrentTarget: suspend () -> Boolean,
    private val onVerifiedLan: (WifiDeviceRecord) -> Unit = {},
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    // The saved record for this session and hotspot seeds the endpoint, the identity and the
    // address hint; without one, the coordinator starts on the hotspot address with no known
    // identity.
    private val saved = store.forHotspot(session, hotspotSsid)
    // Every LAN call targets endpoint. requireSelected resets it to the hotspot address whenever
    // the phone is on the hotspot, and only reconnectLan replaces it, after a full readback.
    private var endpoint = saved?.ipAddress ?: "192.168.68.1"
    private var identity: ProjectorLanIdentity? = saved?.identity
    // The initial hint is empty when the saved address is the hotspot address itself, so only a
    // separate LAN address is offered.
    private val mutable = MutableStateFlow(
        DeviceWifiState(
            hotspotSsid = hotspotSsid,
            lanAddressHint = saved?.ipAddress?.takeIf { it != "192.168.68.1" }.orEmpty(),
        ),
    )
    val state: StateFlow<DeviceWifiState> = mutable.asStateFlow()

    // Holds the single launched operation; cancel clears it, and launch's finally clears it only
    // if no newer operation has started since.
    private var job: Job? = null
    /**
     * Incremented by [cancel]; work launched under an older value is stale.
     */
    @Volatile private var revision = 0L
    // Becomes false only through deactivate and is never set back; every public entry point except
    // cancel, stopWaiting and suspend returns early once it is false.
    @Volatile private var active = true

    // The token is checked before and after isCurrentTarget because that call suspends and a
    // cancel may land in between. A target that is no longer current deactivates the coordinator
    // for good. The CancellationException makes stale work end silently, since launch rethrows it
    // instead of writing an error.
    private suspend fun requireCurrent(token: Long) {
        coroutineContext.ensureActive()
        if (!active || token != revision) throw CancellationException()
        val current = isCurrentTarget()
        if (!active || token != revision) throw CancellationException()
        if (!current) {
            deactivate()
            throw CancellationException()
        }
    }

    // A lookup slower than 3000 ms yields null, which then goes through
    // DeviceHotspotStatus.observed like any other SSID; the token is rechecked after the wait
    // either way.
    private suspend fun currentPhone(token: Long): String? {
        val ssid = withTimeoutOrNull(3_000) { phoneSsid() }
        requireCurrent(token)
        return ssid
    }

    private suspend fun requireSelected(token: Long) {
        val current = currentPhone(token)
        var status = DeviceHotspotStatus.observed(hotspotSsid, current)
        if (status == DeviceHotspotStatus.CONNECTED) {
            // While the phone is on the hotspot, any saved LAN endpoint is dropped in favour of
            // the hotspot address.
            endpoint = "192.168.68.1"
        } else if (endpoint != "192.168.68.1" && identity != null) {
            // A saved non-hotspot endpoint with a known identity is treated as
            // the local network; the identity readback below still decides.
            status = DeviceHotspotStatus.LOCAL_NETWORK
        }
        // Status and phone SSID are published before the usability check, so the UI shows them
        // even when this step fails.
        mutable.value = mutable.value.copy(hotspot = status, phoneSsid = current)
        if (!status.usable) {
            mutable.value = mutable.value.copy(fresh = false)
            throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
        }
        // Passes the known device id, or an empty string when none is known; the result must match
        // this hotspot before it replaces the stored identity.
        val checked = lan.identity(endpoint, identity?.deviceId.orEmpty())
        requireCurrent(token)
        if (!checked.matchesHotspot(hotspotSsid)) throw LanException(LanError.IDENTITY_MISMATCH)
        identity = checked
    }

    private suspend fun readNetworks(token: Long): List<DeviceWifiNetwork> {
        requireSelected(token)
        // Captures the endpoint so that a switch made by a later requireSelected can be detected.
        val address = endpoint
        val raw = try {
            lan.networks(address)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // On a fetch failure the endpoint is reselected first, so a lost hotspot surfaces as
            // HOTSPOT_NOT_CONNECTED instead of the raw error.
            requireSelected(token)
            throw cause
        }
        requireCurrent(token)
        requireSelected(token)
        // If the phone joined the hotspot during the fetch, the endpoint moved and the list from
        // the old address is discarded as TRANSPORT, which refresh retries once.
        if (endpoint != address) throw LanException(LanError.TRANSPORT)
        return DeviceWifiPolicy.visible(raw, hotspotSsid)
    }

    private suspend fun record(
        networks: List<DeviceWifiNetwork>,
        token: Long,
        lanAddressHint: String? = null,
    ) {
        // Requires a verified identity from an earlier requireSelected; without one the read fails
        // as INVALID_IDENTITY.
        requireCurrent(token)
        val currentIdentity = identity ?: throw LanException(LanError.INVALID_IDENTITY)
        val record = DeviceWifiPolicy.verifiedRecord(
            currentIdentity,
            hotspotSsid,
            endpoint,
            networks,
            lanAddressHint,
        )
        // The store evaluates the predicate, so a cancel racing the save can veto it; a false
        // result is treated as cancellation, and nothing is published.
        val saved = withContext(io) { store.saveGuarded(session, record) { active && revision == token } }
        if (!saved) throw CancellationException()
        requireCurrent(token)
        // The existing hint is kept when the record carries no lastLanAddress.
        mutable.value = mutable.value.copy(
            networks = networks,
            fresh = true,
            lastReadAt = wallClock(),
            lanAddressHint = record.lastLanAddress ?: mutable.value.lanAddressHint,
        )
    }

    // cancel increments revision, so the returned value is the new current token and every earlier
    // job's token is already stale.
    private fun begin(): Long {
        cancel()
        return revision
    }

    // A CancellationException is rethrown so that cancelled or stale work never writes a failure.
    // Other errors are shown only while the token is still current.
    private fun launch(token: Long, block: suspend () -> Unit) {
        job = scope.launch {
            try {
                requireCurrent(token)
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (active && token == revision) {
                    // HOTSPOT_NOT_CONNECTED maps to NEEDS_HOTSPOT and anything else to FAILED,
                    // with the LanException message or a fixed fallback message.
                    val phase = if ((cause as? LanException)?.kind == LanError.HOTSPOT_NOT_CONNECTED) {
                        DeviceWifiPhase.NEEDS_HOTSPOT
                    } else DeviceWifiPhase.FAILED
                    mutable.value = mutable.value.copy(
                        phase = phase, fresh = false,
                        message = (cause as? LanException)?.message ?: "暂时无法读取设备 Wi-Fi，请重新读取。",
                    )
                }
            } finally {
                // An old job finishing after begin has launched a new one sees a stale token and
                // leaves the newer job reference in place.
                if (token == revision) job = null
            }
        }
    }

    fun refresh() {
        // Ignored while another operation is busy. Callers that need to pre-empt one go through
        // cancel first.
        if (!active || state.value.phase.busy) return
        val token = begin()
        mutable.value = mutable.value.copy(
            phase = DeviceWifiPhase.READING,
            hotspot = DeviceHotspotStatus.CHECKING,
            message = null,
        )
        launch(token) {
            val initial = try {
                readNetworks(token)
            } catch (cause: LanException) {
                // Only TRANSPORT is retried, once, after 1000 ms; a second failure of any kind
                // reaches launch's handler.
                if (cause.kind != LanError.TRANSPORT) throw cause
                // Retry once after a short pause on a transport error.
                requireCurrent(token)
                delay(1_000)
                readNetworks(token)
            }
            record(initial, token)
            mutable.value = mutable.value.copy(phase = DeviceWifiPhase.IDLE)
        }
    }

    /**
     * One-shot hotspot observation. It never reads `/networks`; call [refresh]
     * for an explicit read.
     */
    suspend fun observeOnce() {
        // Skipped while configuring. It uses the current revision without bumping it, so on its
        // own it does not cancel a running refresh.
        if (!active || state.value.phase.configuring) return
        val token = revision
        try {
            requireCurrent(token)
            // On the hotspot address, only the phone SSID is sampled and no LAN request is made.
            if (endpoint == "192.168.68.1") {
                val current = currentPhone(token)
                val previous = state.value.hotspot
                val status = DeviceHotspotStatus.observed(hotspotSsid, current)
                if (status.needsReconnect) {
                    // Stop any running operation until the hotspot is reconnected.
                    cancel()
                    mutable.value = mutable.value.copy(
                        phase = DeviceWifiPhase.NEEDS_HOTSPOT,
                        hotspot = status,
                        phoneSsid = current,
                    )
                    return
                }
                mutable.value = mutable.value.copy(hotspot = status, phoneSsid = current)
                // Recovery triggers a read, for example when previous needed a reconnect and the
                // new status is CONNECTED while nothing is busy.
                if (previous.needsReconnect && !state.value.phase.busy) {
                    refresh()
                }
                return
            }
            try {
                // With a saved LAN endpoint, the device identity is re-verified there; success
                // changes nothing beyond the hotspot status.
                requireSelected(token)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                requireCurrent(token)
                // The saved LAN endpoint could not be verified; stop and ask
                // for the hotspot again.
                cancel()
                mutable.value = mutable.value.copy(
                    phase = DeviceWifiPhase.NEEDS_HOTSPOT,
                    hotspot = DeviceHotspotStatus.UNKNOWN,
                )
                return
            }
        } catch (cause: CancellationException) {
            // A stale token is ignored; only cancellation of this coroutine propagates.
            coroutineContext.ensureActive()
        }
    }

    fun connect(selected: DeviceWifiNetwork, password: String) {
        val current = state.value
        // The selection is matched by id against the current list, so a row that is no longer
        // listed is ignored.
        val row = current.networks.firstOrNull { it.id == selected.id } ?: return
        // Submission requires an idle, fresh list read over a usable connection, plus a password
        // that DeviceWifiPolicy accepts for that row.
        if (!active || current.phase.busy || !current.fresh || !current.hotspot.usable ||
            !DeviceWifiPolicy.canSubmit(row, hotspotSsid, password)
        ) return
        val token = begin()
        mutable.value = mutable.value.copy(
            phase = DeviceWifiPhase.SENDING,
            pendingSsid = row.ssid,
            message = null,
        )
        // Private copy of the password, cleared once it has been sent or the operation ends.
        var draft: String? = password
        launch(token) {
            try {
                // Re-reads just before sending. The target is matched by SSID, case-insensitive
                // BSSID and provisionable, so the request follows what the device sees now.
                val refreshed = readNetworks(token)
                record(refreshed, token)
                val target = refreshed.firstOrNull {
                    it.ssid == row.ssid && it.bssid.equals(row.bssid, ignoreCase = true) && it.provisionable
                }
                if (target == null) {
                    mutable.value = mutable.value.copy(
                        phase = DeviceWifiPhase.FAILED,
                        message = "设备已找不到刚才选择的网络，请返回列表重新选择。",
                    )
                    return@launch
                }
                // A network already connected ends as CONFIRMED without sending the password.
                if (target.connected) {
                    mutable.value = mutable.value.copy(phase = DeviceWifiPhase.CONFIRMED)
                    return@launch
                }
                if (!DeviceWifiPolicy.canSubmit(target, hotspotSsid, draft ?: "")) {
                    throw LanException(LanError.INVALID_WIFI)
                }
                // Reselects right before submit, so the password is not sent after the phone has
                // left the hotspot.
                requireSelected(token)
                var conflictResolved = false
                try {
                    lan.submit(endpoint, target, draft ?: "")
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    requireCurrent(token)
                    // BUSY ends the operation with its own message. Other submit errors are not
                    // rethrown, and the flow continues into verification.
                    if ((cause as? LanException)?.kind == LanError.BUSY) {
                        conflictResolved = true
                        mutable.value = mutable.value.copy(
                            phase = DeviceWifiPhase.FAILED,
                            fresh = false,
                            message = "设备正在处理其他网络操作，请稍后重新读取再连接。",
                        )
                    }
                }
                if (conflictResolved) return@launch
                draft = null
                requireCurrent(token)
                mutable.value = mutable.value.copy(phase = DeviceWifiPhase.VERIFYING, fresh = false)
                // Polls up to 8 times, 2000 ms apart, so about 16 seconds pass before UNCONFIRMED.
                repeat(8) {
                    delay(2_000)
                    try {
                        val sampled = readNetworks(token)
                        record(sampled, token)
                        if (DeviceWifiPolicy.confirms(target, sampled)) {
                            val confirmedEntry = sampled.firstOrNull {
                                it.connected && it.ssid == target.ssid
                            }
                            // The reconnect address comes from the connected entry's ipAddress,
                            // then from stationAddress, or else null; the second record call
                            // stores it as the LAN hint.
                            val reconnectAddress = confirmedEntry?.ipAddress ?: try {
                                lan.stationAddress(endpoint)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                null
                            }
                            requireCurrent(token)
                            record(sampled, token, lanAddressHint = reconnectAddress)
                            mutable.value = mutable.value.copy(phase = DeviceWifiPhase.CONFIRMED)
                            return@launch
                        }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        // A failed sample only ends the wait when the hotspot is gone.
                        requireCurrent(token)
                        // Any other sampling error marks the list stale and keeps polling.
                        mutable.value = mutable.value.copy(fresh = false)
                        if ((cause as? LanException)?.kind == LanError.HOTSPOT_NOT_CONNECTED) {
                            mutable.value = mutable.value.copy(phase = DeviceWifiPhase.UNCONFIRMED)
                            return@launch
                        }
                    }
                }
                requireCurrent(token)
                mutable.value = mutable.value.copy(phase = DeviceWifiPhase.UNCONFIRMED)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                requireCurrent(token)
                mutable.value = mutable.value.copy(
                    phase = DeviceWifiPhase.FAILED,
                    fresh = false,
                    message = if ((cause as? LanException)?.kind == LanError.HOTSPOT_NOT_CONNECTED) {
                        "手机已离开这台设备的热点，没有继续发送 Wi-Fi 信息。请重新连接设备热点。"
                    } else "暂未确认设备收到 Wi-Fi 信息。请返回列表重新读取状态后再试。",
                )
            } finally {
                // Runs on every exit path, so the password copy never outlives the job.
                draft = null
            }
        }
    }

    fun reconnectLan(raw: String) {
        if (!active || state.value.phase.busy) return
        // Requires a saved record for this hotspot; without one the call does nothing.
        val saved = store.forHotspot(session, hotspotSsid) ?: return
        val address = raw.trim()
        // The hotspot address is rejected because this path is meant to reach the device on
        // another network.
        if (!ProjectorLanAddress.valid(address) || address == "192.168.68.1") {
            mutable.value = mutable.value.copy(
                phase = DeviceWifiPhase.FAILED,
                message = LanError.INVALID_ADDRESS.description,
            )
            return
        }
        // Prefer the SSID just sent to the device; otherwise the saved router SSID.
        val expectedSsid = state.value.pendingSsid ?: saved.routerSsid
        val token = begin()
        mutable.value = mutable.value.copy(phase = DeviceWifiPhase.READING, message = null)
        launch(token) {
            // Identity, networks, the SSID check, runtime and a second identity check all run
            // against the new address before endpoint and identity are replaced.
            val identity = lan.identity(address, saved.identity.deviceId)
            requireCurrent(token)
            val networks = DeviceWifiPolicy.visible(lan.networks(address), hotspotSsid)
            requireCurrent(token)
            val currentSsid = DeviceWifiPolicy.currentSsid(networks, hotspotSsid)
            // For example, an expected SSID "HomeNet" against a reported "Office" fails as
            // IDENTITY_MISMATCH; a null expectation skips the check.
            if (expectedSsid != null && currentSsid != expectedSsid) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
            lan.runtime(address)
            requireCurrent(token)
            lan.identity(address, identity.deviceId)
            requireCurrent(token)
            endpoint = address
            this@DeviceWifiCoordinator.identity = identity
            mutable.value = mutable.value.copy(
                hotspot = DeviceHotspotStatus.LOCAL_NETWORK,
                lanAddressHint = address,
            )
            // Saves the verified list under the new endpoint; the record saved next also carries
            // the SSID the device reports as current.
            record(networks, token)
            val reconnectedRecord = WifiDeviceRecord(identity, hotspotSsid, address, currentSsid)
            val persisted = withContext(io) {
                store.saveGuarded(session, reconnectedRecord) { token == revision && active }
            }
            if (!persisted) throw CancellationException()
            requireCurrent(token)
            mutable.value = mutable.value.copy(
                phase = if (currentSsid != null) DeviceWifiPhase.CONFIRMED else DeviceWifiPhase.IDLE,
            )
            // Notify only after the record has been saved.
            onVerifiedLan(reconnectedRecord)
        }
    }

    /** Stops the post-submit verification wait. */
    fun stopWaiting() {
        // Applies only during post-submit polling; in any other phase it does nothing.
        if (state.value.phase != DeviceWifiPhase.VERIFYING) return
        cancel()
        mutable.value = mutable.value.copy(phase = DeviceWifiPhase.UNCONFIRMED)
    }

    fun suspend() {
        // The configuring flag is read before cancel, because cancel resets busy phases to IDLE; a
        // configuring phase then becomes UNCONFIRMED since its outcome is unknown.
        val wasConfiguring = state.value.phase.configuring
        cancel()
        mutable.value = mutable.value.copy(
            phase = if (wasConfiguring) DeviceWifiPhase.UNCONFIRMED else state.value.phase,
            hotspot = DeviceHotspotStatus.CHECKING,
        )
    }

    fun cancel() {
        // Bumping revision invalidates in-flight tokens even before the job notices the cancel.
        // fresh is cleared so that connect needs a new read.
        revision += 1
        job?.cancel()
        job = null
        mutable.value = mutable.value.copy(
            phase = if (state.value.phase.busy) DeviceWifiPhase.IDLE else state.value.phase,
            fresh = false,
        )
    }

    /** Permanently invalidates this coordinator. */
    fun deactivate() {
        // active is cleared before cancel, so the guarded save predicates and token checks of
        // running work all fail from here on.
        active = false
        cancel()
    }
}
