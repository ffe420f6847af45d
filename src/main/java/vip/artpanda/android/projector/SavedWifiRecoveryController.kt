/*
 * Keeps one saved projector's Wi-Fi route recovery in step with input snapshots fed through
 * update. When a snapshot is eligible, it launches a single attempt: read the projector's Wi-Fi
 * over the peer with observe, verify the route with verify, confirm identity, and publish READY
 * through the state flow. A revision counter is bumped by every cancel, start and reconcile, and
 * each suspend step checks its token through accepts, so stale work neither publishes state nor
 * clears newer jobs. retry, abandon, reconcile and deactivate change the same shared flags, and
 * the attempt coroutines read those flags too.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Recovers the Wi-Fi route of a saved projector while it is reachable over
 * Bluetooth. Every attempt carries a revision token; work from an older
 * revision never touches the published state.
 */
class SavedWifiRecoveryController(
    private val session: String,
    private val account: String,
    private val scope: CoroutineScope,
    private val operations: SavedWifiRecoveryOperations,
    private val currentAccount: suspend () -> Boolean,
    private val confirmIdentity: suspend (
        PowerContext,
        String?,
    ) -> Boolean,
    private val onVerified: suspend (
        ProjectorNetworkConnection,
        WifiDeviceRecord,
        suspend () -> Boolean,
    ) -> Unit = { _, _, _ -> },
    private val onIdentityMismatch: (PowerContext) -> Unit = {},
    private val onRouteHint: suspend (
        ProjectorNetworkConnection,
        suspend () -> Boolean,
    ) -> Unit = { _, _ -> },
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Backing store for state; it is replaced whole on resets and copied field by field elsewhere.
    private val mutable = MutableStateFlow(SavedWifiRecoveryState())
    // For example, start takes token 3; a plan change then calls cancel, which makes this 4, so
    // every later accepts(3) returns false and that attempt ends quietly.
    private var revision: Long = 0
    // The running attempt or reconcile coroutine. Its finally block clears this only when its
    // token is still current, so a stale coroutine cannot null out a newer job.
    private var job: Job? = null
    // Timer that resets the Wi-Fi observation once it is no longer fresh. There is at most one,
    // because observation and cancel cancel the previous timer.
    private var expiry: Job? = null
    private var input = SavedWifiRecoveryInput(null, null)
    // Stops update from relaunching after one attempt until the plan or peer changes, the screen
    // leaves the foreground while ineligible, or retry runs.
    private var attempted = false
    // When true, eligible is false. It is set by manual Wi-Fi becoming active or by abandon, and
    // cleared by a plan or peer change or by retry.
    private var manualWifiSuperseded = false
    // Set only by finish after a verified route is published; it blocks further automatic starts
    // and reconcile.
    private var completed = false
    // Only deactivate sets this to false, and nothing shown sets it back, so update and abandon
    // stay no-ops afterwards.
    private var active = true
    val state: StateFlow<SavedWifiRecoveryState> = mutable.asStateFlow()

    // A plan and a peer must both be present. During a device search, the power reading must also
    // belong to the peer's context and show RUNNING. The peer must also be on this session, hold a
    // connected link, and be accepted by the plan for this account.
    private fun eligible(value: SavedWifiRecoveryInput = input): Boolean {
        val plan = value.plan ?: return false
        val peer = value.peer ?: return false
        return active &&
            !manualWifiSuperseded &&
            value.foreground &&
            value.appForeground &&
            !value.blocked &&
            !value.provisioningPending &&
            !value.manualWifiActive &&
            value.power.snapshot.phase != PowerPhase.WAITING &&
            (
                !value.deviceSearch ||
                    (
                        value.power.context == peer.context &&
                            value.power.observed == ObservedPower.RUNNING
                        )
                ) &&
            peer.context.accountSession == session &&
            peer.link.connected.value &&
            plan.accepts(peer.device.address, peer.device.name, account)
    }

    // Passed as a polling lambda to operations and callbacks. The token and eligibility are
    // checked again after currentAccount because an update or cancel may bump the revision while
    // it suspends.
    private suspend fun accepts(token: Long): Boolean {
        currentCoroutineContext().ensureActive()
        // Check the token and eligibility first; only a still-current
        // attempt pays for the account-store check.
        if (token != revision || !eligible()) return false
        val currentAccount = currentAccount()
        currentCoroutineContext().ensureActive()
        if (token != revision || !eligible()) return false
        // An account that is no longer current shuts the whole controller down, not just this
        // attempt.
        if (!currentAccount) {
            deactivate()
            return false
        }
        return true
    }

    // Turns a stale token into a CancellationException, which the catch blocks in start and
    // reconcile rethrow instead of reporting as pending.
    private suspend fun requireCurrent(token: Long) {
        if (!accepts(token)) throw CancellationException()
    }

    // The revision is bumped first so in-flight coroutines see themselves as stale. Phase, message
    // and observation are left as they are; callers reset them when needed.
    private fun cancel() {
        revision += 1
        job?.cancel()
        job = null
        expiry?.cancel()
        expiry = null
        if (mutable.value.checking) {
            mutable.value = mutable.value.copy(checking = false)
        }
    }

    // Publishes the observation and re-arms the expiry timer. Without observedAt no timer runs, so
    // the value stays until it is replaced.
    private fun observation(
        value: ConnectedWifiObservation,
        token: Long,
    ) {
        expiry?.cancel()
        expiry = null
        mutable.value = mutable.value.copy(wifi = value)
        val observedAt = value.observedAt ?: return
        // Drops the observation once it is no longer fresh.
        expiry =
            scope.launch {
                // For example, an observation 2,000 ms old waits VALID_FOR_MS minus 2,000 ms. If
                // remaining is zero or less, the reset happens at once with no token check.
                val remaining = ConnectedWifiObservation.VALID_FOR_MS - (elapsed() - observedAt)
                if (remaining > 0) {
                    delay(remaining)
                    // A revision bump during the wait leaves the observation in place for the
                    // newer work to manage.
                    if (token != revision) return@launch
                }
                mutable.value =
                    mutable.value.copy(
                        wifi = ConnectedWifiObservation(observedAt = observedAt),
                        checking = false,
                    )
            }
    }

    // The change and transition flags are computed before input is overwritten, because they
    // compare the old snapshot with the new one.
    fun update(value: SavedWifiRecoveryInput) {
        if (!active) return
        val changed =
            input.plan != value.plan ||
                input.peer?.context != value.peer?.context ||
                input.peer?.link !== value.peer?.link
        // True only on a transition from foreground to background (screen or app), not while the
        // app simply stays in the background.
        val leaving = input.foreground && !value.foreground || input.appForeground && !value.appForeground
        val leftSearch = input.deviceSearch && !value.deviceSearch
        input = value
        if (changed) {
            cancel()
            attempted = false
            completed = false
            manualWifiSuperseded = false
            mutable.value =
                SavedWifiRecoveryState(
                    planId = value.plan?.id,
                    context = value.peer?.context,
                )
        }
        // Runs once per supersede because the flag guards it; eligible is then false, so the
        // ineligible branch below handles the rest.
        if (value.manualWifiActive && !manualWifiSuperseded) {
            manualWifiSuperseded = true
            cancel()
            completed = false
            mutable.value =
                SavedWifiRecoveryState(
                    planId = value.plan?.id,
                    context = value.peer?.context,
                    phase = SavedWifiRecoveryPhase.PENDING,
                )
        }
        if (!eligible(value)) {
            // The fallback PENDING message is published only when an attempt was running or the
            // screen just left the foreground; otherwise the state is left as it was.
            if (job != null || leaving) {
                cancel()
                attempted = false
                completed = false
                mutable.value =
                    mutable.value.copy(
                        phase = SavedWifiRecoveryPhase.PENDING,
                        verified = null,
                        wifi = ConnectedWifiObservation(),
                        message =
                            "蓝牙已连接，暂未恢复 Wi-Fi。请确认原来的网络可用，手机与设备" +
                                "连接同一网络后重试。",
                    )
            }
            return
        }
        // Leaving a device search while READY re-arms the freshness timer under the current
        // revision.
        if (leftSearch &&
            mutable.value.phase == SavedWifiRecoveryPhase.READY
        ) {
            observation(mutable.value.wifi, revision)
        }
        // A FAILED phase, an earlier attempt or a completed recovery each block the automatic
        // launch; retry skips these checks.
        if (!completed &&
            job == null &&
            !attempted &&
            mutable.value.phase != SavedWifiRecoveryPhase.FAILED
        ) {
            start()
        }
    }

    // Maps a failure to PENDING. A disconnected error records a fresh DISCONNECTED observation;
    // other errors blank the observation only when the current one is stale.
    private fun pending(
        error: Exception,
        token: Long,
    ) {
        if (error is CurrentWifiDisconnectedException) {
            observation(
                ConnectedWifiObservation(
                    status = ConnectedWifiStatus.DISCONNECTED,
                    observedAt = elapsed(),
                ),
                token,
            )
        } else if (!mutable.value.wifi.fresh(elapsed())) {
            observation(ConnectedWifiObservation(), token)
        }
        mutable.value =
            mutable.value.copy(
                phase = SavedWifiRecoveryPhase.PENDING,
                verified = null,
                message =
                    when {
                        error is CurrentWifiDisconnectedException ->
                            "设备当前未连接 Wi-Fi，请连接网络后重试。"
                        error is PhoneWifiRequiredException ->
                            "投影仪已连接 Wi-Fi，请将手机连接到投影仪所在的 Wi-Fi，返回后会自动检查连接。"
                        // This reads the observation as it stands after the possible replacement
                        // above, so a fresh connected reading picks this message.
                        mutable.value.wifi.connected ->
                            "投影仪 Wi-Fi 已连接，局域网连接待确认。请让手机连接同一网络后重新读取。"
                        else ->
                            "蓝牙已连接，暂未恢复 Wi-Fi。请确认原来的网络可用，手机与设备" +
                                "连接同一网络后重试。"
                    },
                needsPhoneWifi = error is PhoneWifiRequiredException,
            )
    }

    /**
     * Launches one recovery attempt for the current plan and peer, bounded to
     * 60 seconds.
     */
    private fun start() {
        val plan = input.plan ?: return
        val peer = input.peer ?: return
        // The attempt is bound to this new token. The bump also makes any older coroutine or
        // expiry timer stale.
        revision += 1
        val token = revision
        attempted = true
        mutable.value = mutable.value.copy(checking = true)
        job =
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    withTimeout(60_000) {
                        try {
                            val readback = operations.observe(plan, peer) { accepts(token) }
                            requireCurrent(token)
                            observation(readback.observation, token)
                            // A missing route becomes a LanException, which the generic catch
                            // below turns into a pending message.
                            val route = readback.route ?: throw LanException(LanError.INVALID_ADDRESS)
                            onRouteHint(route) { accepts(token) }
                            requireCurrent(token)
                            val record = operations.verify(plan, route) { accepts(token) }
                            requireCurrent(token)
                            // On a mismatch the attempt stops without finish. completed stays
                            // false but attempted stays true, so update does not relaunch it.
                            if (!confirmIdentity(peer.context, record.identity.deviceId)) {
                                onIdentityMismatch(peer.context)
                                mutable.value =
                                    mutable.value.copy(
                                        phase = SavedWifiRecoveryPhase.PENDING,
                                        message = "设备身份变化，自动恢复已停止。",
                                        checking = false,
                                    )
                                return@withTimeout
                            }
                            finish(route, record, token)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Only a still-current attempt reports its failure; stale ones end
                            // silently.
                            if (accepts(token)) pending(error, token)
                        }
                    }
                } catch (error: TimeoutCancellationException) {
                    if (accepts(token)) pending(error, token)
                } catch (error: CancellationException) {
                    throw error
                } finally {
                    // A stale attempt must not touch job or state that now belong to a newer
                    // revision.
                    if (token == revision) job = null
                    if (token == revision) {
                        // If the state still reports busy without completion, a fallback message
                        // is published; otherwise only checking is cleared.
                        mutable.value =
                            if (mutable.value.busy && !completed) {
                                mutable.value.copy(
                                    phase = SavedWifiRecoveryPhase.PENDING,
                                    verified = null,
                                    message =
                                        "蓝牙已连接，暂未恢复 Wi-Fi。请确认原来的网络可用，" +
                                            "手机与设备连接同一网络后重试。",
                                    wifi = ConnectedWifiObservation(),
                                    checking = false,
                                )
                            } else {
                                mutable.value.copy(checking = false)
                            }
                    }
                }
            }
        job?.start()
    }

    /**
     * Hands the verified route and record to [onVerified] and, while the
     * attempt is still current, publishes the recovered route as ready.
     */
    private suspend fun finish(
        route: ProjectorNetworkConnection,
        record: WifiDeviceRecord,
        token: Long,
    ) {
        // The recovered route keeps the verified route's other fields and takes its SSID (empty if
        // the record has none) and IP address from the record.
        val recovered =
            route.copy(
                ssid = record.routerSsid.orEmpty(),
                ipAddress = record.ipAddress,
            )
        onVerified(recovered, record) { accepts(token) }
        // onVerified may suspend while the revision moves on, so nothing is published unless the
        // token is still current.
        requireCurrent(token)
        completed = true
        observation(
            ConnectedWifiObservation(
                status = ConnectedWifiStatus.VERIFIED_CONNECTED,
                ssid = record.routerSsid,
                ipAddress = record.ipAddress,
                observedAt = elapsed(),
            ),
            token,
        )
        mutable.value =
            mutable.value.copy(
                phase = SavedWifiRecoveryPhase.READY,
                route = recovered,
                verified = record,
                message = null,
                needsPhoneWifi = false,
                checking = false,
            )
    }

    /**
     * Finishes recovery with a record obtained elsewhere when it matches the
     * current plan and peer. Returns whether the record was taken.
     */
    fun reconcile(record: WifiDeviceRecord): Boolean {
        // Without a plan and a peer, nothing can be matched, so the record is refused.
        val plan = input.plan ?: return false
        val peer = input.peer ?: return false
        if (!eligible() || completed || mutable.value.busy ||
            mutable.value.phase == SavedWifiRecoveryPhase.FAILED ||
            !ConnectedWifiPolicy.routerAddress(record.ipAddress) ||
            !SavedWifiRecoveryPolicy.canReconcile(
                plan,
                peer,
                record,
                account,
            )
        ) {
            return false
        }
        // A running attempt is cancelled first. Either way the revision bump below makes older
        // coroutines stale.
        if (job != null) cancel()
        revision += 1
        val token = revision
        job =
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    requireCurrent(token)
                    finish(
                        ProjectorNetworkConnection(
                            device = peer.device,
                            ssid = record.routerSsid.orEmpty(),
                            ipAddress = record.ipAddress,
                            deviceId = record.identity.deviceId,
                        ),
                        record,
                        token,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure in finish, including one from onVerified, reports a pending
                    // message like a failed attempt.
                    if (accepts(token)) pending(error, token)
                } finally {
                    if (token == revision) job = null
                }
            }
        job?.start()
        return true
    }

    fun retry(): Boolean {
        // While manual Wi-Fi is active, retry is refused and the supersede flag is left alone.
        if (input.manualWifiActive) return false
        // The flag is cleared only to test eligibility and is restored if the snapshot is still
        // ineligible.
        val wasSuperseded = manualWifiSuperseded
        manualWifiSuperseded = false
        if (!eligible()) {
            manualWifiSuperseded = wasSuperseded
            return false
        }
        // Unlike update, this starts even after an earlier attempt or a FAILED phase, from a fresh
        // state.
        cancel()
        attempted = false
        completed = false
        mutable.value = SavedWifiRecoveryState(planId = input.plan?.id, context = input.peer?.context)
        start()
        return true
    }

    // Marks the recovery superseded, so update will not relaunch it until the plan or peer changes
    // or retry runs.
    fun abandon() {
        if (!active) return
        cancel()
        manualWifiSuperseded = true
        completed = false
        mutable.value = SavedWifiRecoveryState(planId = input.plan?.id, context = input.peer?.context)
    }

    // Only the prompt flag is cleared; the phase and message stay.
    fun dismissPhoneWifiPrompt() {
        mutable.value = mutable.value.copy(needsPhoneWifi = false)
    }

    // Clearing input makes eligible, reconcile and retry fail from then on, and update returns at
    // once because active is false.
    fun deactivate() {
        active = false
        cancel()
        input = SavedWifiRecoveryInput(null, null)
        mutable.value = SavedWifiRecoveryState()
    }
}
