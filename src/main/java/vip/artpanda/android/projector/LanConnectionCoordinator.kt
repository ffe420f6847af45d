/*
 * Verifies and reconnects a projector over the LAN and publishes progress through a state flow.
 * Each operation calls cancel, which bumps a revision counter, and keeps the new value as a token;
 * after every suspension requireCurrent compares that token, the active flag and the account, so
 * any newer call to cancel, begin or deactivate makes older work end with CancellationException.
 * verifyHotspot and reconnect launch work in the given scope through begin, which saves the record
 * and moves the state from VERIFYING to READY or FAILED. restoreOnLogin runs inline under a 15 s
 * limit and returns a Boolean. deactivate is final: it clears active and releases the store
 * session opened in init.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class LanConnectionCoordinator(
    internal val session: String,
    account: String,
    private val scope: CoroutineScope,
    internal val store: WifiDeviceStore,
    private val lan: ProjectorLanInspection,
    private val phoneSsid: suspend () -> String?,
    private val candidates: () -> List<String>,
    private val elapsed: () -> Long,
    private val isCurrentAccount: suspend () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Coroutine launched by the latest begin; it is cleared by cancel, or by that coroutine's own
     * finally block if no newer operation has started.
     */
    private var job: Job? = null
    /**
     * Only cancel changes this, always by adding one; tokens are compared for equality. Volatile
     * because requireCurrent also reads it inside withContext(io).
     */
    @Volatile
    private var revision = 0L
    private val mutable = MutableStateFlow(LanConnectionState())
    val state: StateFlow<LanConnectionState> = mutable.asStateFlow()
    /**
     * Once false it is never set back, so the coroutines and public entry points refuse further
     * work.
     */
    @Volatile
    private var active = true
    init { this.store.activate(this.session, account) }
    /**
     * Checks twice around isCurrentAccount because a cancel can land during that suspension: with
     * token 3, a cancel meanwhile makes revision 4 and the second check throws. A non-current
     * account deactivates the whole coordinator.
     */
    private suspend fun requireCurrent(token: Long) {
        currentCoroutineContext().ensureActive()
        if (!this.active || this.revision != token) throw CancellationException()
        val current = this.isCurrentAccount()
        if (!this.active || this.revision != token) throw CancellationException()
        if (!current) { this.deactivate(); throw CancellationException() }
    }
    /**
     * Null when phoneSsid returns null or takes longer than 3 s; null never equals the requested
     * hotspot name, so requireHotspot then fails.
     */
    private suspend fun currentSsid(): String? = withTimeoutOrNull(3_000L) { this@LanConnectionCoordinator.phoneSsid() }
    /**
     * Reads the SSID before checking the token, so a result read by superseded work is never acted
     * on.
     */
    private suspend fun requireHotspot(ssid: String?, token: Long) {
        val current = this.currentSsid()
        this.requireCurrent(token)
        if (current != ssid) throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
    }
    fun verifyHotspot(ssid: String) {
        if (!this.active) return
        this.begin(ssid) { token -> this.runVerifyHotspot(ssid, token) }
    }
    // A first-time hotspot device has no stored record yet; its identity must then match the
    // hotspot name, and a stored record only supplies the expected id and the router SSID.
    private suspend fun runVerifyHotspot(
        ssid: String,
        token: Long,
    ): WifiDeviceRecord {
        if (!HotspotPolicy.acceptsSsid(ssid)) throw LanException(LanError.INVALID_ADDRESS)
        // Store access runs on the io dispatcher; a null result means the identity query gets an
        // empty expected id and routerSsid stays null.
        val expected = withContext(io) { expectedHotspotRecord(ssid) }
        requireCurrent(token)
        // Confirms the phone is still on that hotspot before contacting the gateway address.
        requireHotspot(ssid, token)
        // The projector is reached at its fixed hotspot gateway address.
        val identity = lan.identity("192.168.68.1", expected?.identity?.deviceId.orEmpty())
        requireCurrent(token)
        if (!identity.matchesHotspot(ssid)) throw LanException(LanError.IDENTITY_MISMATCH)
        lan.runtime("192.168.68.1")
        requireCurrent(token)
        // Checks the hotspot again after the network calls so that the returned record describes a
        // link that still exists.
        requireHotspot(ssid, token)
        return WifiDeviceRecord(identity, ssid, "192.168.68.1", expected?.routerSsid)
    }
    fun reconnect(record: WifiDeviceRecord) {
        if (!this.active) return
        this.begin(record.hotspotSsid) { token -> this.recoverSaved(record, token) }
    }
    /**
     * routerOnly and validate are passed only by restoreOnLogin; check() runs after every
     * suspension so stale work stops early.
     */
    private suspend fun recoverSaved(
        record: WifiDeviceRecord,
        token: Long,
        routerOnly: Boolean = false,
        validate: suspend () -> Unit = {}
    ): WifiDeviceRecord {
        suspend fun check() { this.requireCurrent(token); validate(); currentCoroutineContext().ensureActive() }
        check()
        // The stored record for the device id is used instead of the caller's copy; with no stored
        // record the call fails with INVALID_IDENTITY.
        val saved = withContext(this.io) { this@LanConnectionCoordinator.store.forDevice(this@LanConnectionCoordinator.session, record.identity.deviceId) } ?: throw LanException(LanError.INVALID_IDENTITY)
        check()
        val phoneSsid = this.currentSsid()
        check()
        val localCandidates = withContext(this.io) { this@LanConnectionCoordinator.candidates() }
        check()
        // The address is resolved from the saved record, the phone's SSID and the local candidate
        // list, probing with probeIdentity and running check between steps.
        val resolved = LanRouteRecovery(this.elapsed).resolve(
            record = saved, currentSsid = phoneSsid, localCandidates = localCandidates,
            validate = { check() },
            probe = this.lan::probeIdentity
        )
        check()
        // 192.168.68.1 is only reachable while the phone is joined to the projector hotspot
        if (routerOnly && resolved.ipAddress == "192.168.68.1") throw LanException(LanError.ROUTE_UNAVAILABLE)
        if (resolved.ipAddress == "192.168.68.1") this.requireHotspot(resolved.hotspotSsid, token)
        val identity = this.lan.identity(resolved.ipAddress, resolved.identity.deviceId)
        check()
        // The device at the resolved address must report the saved device id.
        if (!identity.matches(resolved.identity.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
        val runtime = this.lan.runtime(resolved.ipAddress)
        check()
        // For restore after login the projector must also report that its network is online.
        if (routerOnly && !runtime.networkOnline) throw LanException(LanError.ROUTE_UNAVAILABLE)
        if (routerOnly) {
            // A second identity read after the runtime query confirms that the same device still
            // answers at that address.
            val after = this.lan.identity(resolved.ipAddress, resolved.identity.deviceId)
            check()
            if (!after.matches(resolved.identity.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
        }
        if (resolved.ipAddress == "192.168.68.1") this.requireHotspot(resolved.hotspotSsid, token)
        return resolved
    }
    /**
     * Runs only while idle; it returns false on timeout or error and rethrows cancellation.
     * isCurrent is checked between two requireCurrent calls so that a cancel during it is caught.
     */
    suspend fun restoreOnLogin(record: WifiDeviceRecord, isCurrent: suspend () -> Boolean): Boolean {
        if (!this.active || this.state.value.phase != LanConnectionPhase.IDLE) return false
        this.cancel()
        val token = this.revision
        suspend fun check() {
            this.requireCurrent(token)
            if (!isCurrent()) throw CancellationException()
            this.requireCurrent(token)
        }
        return try {
            // The 15 s limit covers both route recovery and the store write.
            val restored = withTimeout(15_000L) {
                val result = this@LanConnectionCoordinator.recoverSaved(record, token, true) { check() }
                check()
                val saved = withContext(this@LanConnectionCoordinator.io) {
                    val currentDevices = this@LanConnectionCoordinator.store.records(this@LanConnectionCoordinator.session)
                    this@LanConnectionCoordinator.requireCurrent(token)
                    this@LanConnectionCoordinator.store.save(this@LanConnectionCoordinator.session, result)
                }
                check()
                // A rejected save throws here and ends up in the general catch, which returns
                // false.
                if (!saved) throw LanException(LanError.TARGET_CHANGED)
                result
            }
            check()
            this.mutable.value = LanConnectionState(LanConnectionPhase.READY, restored.hotspotSsid, restored)
            true
        } catch (_: TimeoutCancellationException) {
            // Resets only if no newer operation has taken over, so a later operation's state is
            // left alone.
            if (this.revision == token) this.cancel()
            false
        } catch (t: CancellationException) {
            if (this.revision == token) this.cancel()
            throw t
        } catch (_: Exception) {
            if (this.revision == token) this.cancel()
            false
        }
    }
    /**
     * Cancels earlier work, shows VERIFYING with the SSID, then runs the work in the scope.
     */
    private fun begin(ssid: String, work: suspend (Long) -> WifiDeviceRecord) {
        this.cancel()
        val token = this.revision
        this.mutable.value = LanConnectionState(LanConnectionPhase.VERIFYING, ssid)
        this.job = this.scope.launch {
            try {
                this@LanConnectionCoordinator.requireCurrent(token)
                val result = work(token)
                this@LanConnectionCoordinator.requireCurrent(token)
                val saved = withContext(this@LanConnectionCoordinator.io) {
                    // 保存前重新读取最新记录，避免轮询期间 IP、别名、心跳刷新被陈旧快照覆盖。
                    val currentDevices = this@LanConnectionCoordinator.store.records(this@LanConnectionCoordinator.session)
                    this@LanConnectionCoordinator.requireCurrent(token)
                    this@LanConnectionCoordinator.store.save(this@LanConnectionCoordinator.session, result)
                }
                this@LanConnectionCoordinator.requireCurrent(token)
                // A rejected save becomes TARGET_CHANGED and so a FAILED state.
                if (!saved) throw LanException(LanError.TARGET_CHANGED)
                this@LanConnectionCoordinator.mutable.value = LanConnectionState(LanConnectionPhase.READY, result.hotspotSsid, result)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                // Only the latest live operation publishes FAILED; errors that are not
                // LanException get the fixed default message.
                if (this@LanConnectionCoordinator.active && this@LanConnectionCoordinator.revision == token) {
                    this@LanConnectionCoordinator.mutable.value = LanConnectionState(
                        LanConnectionPhase.FAILED,
                        ssid,
                        message = (t as? LanException)?.message ?: "设备尚未核验成功，请检查连接后重试。"
                    )
                }
            } finally {
                // A finished job clears the field only while still current, so a newer job's
                // reference is kept.
                if (this@LanConnectionCoordinator.revision == token) this@LanConnectionCoordinator.job = null
            }
        }
    }
    /**
     * The revision is raised before the job is cancelled, so running work fails its next
     * requireCurrent even if it does not reach a cancellation point.
     */
    fun cancel() {
        this.revision += 1
        this.job?.cancel()
        this.job = null
        this.mutable.value = LanConnectionState()
    }
    /**
     * Sets active to false first so that work still running cannot publish state, then cancels and
     * releases the store session.
     */
    fun deactivate() {
        this.active = false
        this.cancel()
        this.store.deactivate(this.session)
    }
}
