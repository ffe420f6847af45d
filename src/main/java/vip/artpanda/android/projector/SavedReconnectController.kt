/*
 * Coordinates reconnecting to saved devices for one session and publishes progress through a
 * StateFlow. Each load runs in a coroutine on the given scope and captures the current revision as
 * a token. Presentation changes, suppression, new-device requests and deactivation bump the
 * revision, so results from an older load are dropped. Automatic loads must claim the gate and may
 * try a LAN restore before connecting. Explicit choices register a user request and connect
 * directly. Deactivation cannot be undone: nothing sets active back to true.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives saved-device reconnect for one login session. Each history load is tied to a
 * revision token and its results are dropped once the controller is no longer current.
 */
class SavedReconnectController(
    private val session: String,
    private val account: String,
    private val scope: CoroutineScope,
    private val currentAccount: suspend () -> Boolean,
    private val history: suspend () -> SavedReconnectHistory,
    private val live: () -> Boolean,
    private val busy: () -> Boolean,
    private val connect: (SavedReconnectPlan) -> Boolean,
    private val pauseOwnedDiscovery: () -> Unit,
    // Tries to restore the plan over LAN; the second argument re-checks that the load is still current.
    private val restoreLan: suspend (SavedReconnectPlan, suspend () -> Boolean) -> Boolean = { _, _ -> false },
) {
    private val mutable = MutableStateFlow(SavedReconnectState())
    val state: StateFlow<SavedReconnectState> = mutable.asStateFlow()
    private var active = true
    private var foreground = false
    private var blocked = false
    // Incremented by every event that invalidates work; a load's writes count only while its
    // captured token still equals this value.
    private var revision = 0L
    private var request: Job? = null
    // The last plan handed to connect. The next automatic load reuses it if it still matches
    // history; suppress, newDeviceRequested and deactivate clear it.
    private var pending: SavedReconnectPlan? = null
    private val gate = AutomaticReconnectGate()

    private fun current(token: Long): Boolean = active && foreground && !blocked && revision == token

    // Checks before and after the suspending account lookup, because presentation may change while
    // suspended. An account mismatch deactivates the whole controller.
    internal suspend fun accepts(token: Long): Boolean {
        if (!current(token)) return false
        val owner = currentAccount()
        if (!current(token)) return false
        if (!owner) {
            deactivate()
            return false
        }
        return true
    }

    // left is true only on a foreground-to-background transition. From foreground, a call with
    // false ends the gate activation and pauses owned discovery if a plan is pending. A call with
    // foreground true and blocked true cancels work without restoring.
    fun presentation(foreground: Boolean, blocked: Boolean = false) {
        if (!active) return
        val left = this.foreground && !foreground
        this.foreground = foreground
        this.blocked = blocked
        if (foreground && !blocked) {
            restore()
            return
        }
        // The bump invalidates an in-flight load even before its cancellation reaches a suspension
        // point.
        revision += 1
        request?.cancel()
        request = null
        mutable.update { it.copy(planning = false) }
        if (left) {
            gate.endActivation()
            if (pending != null) pauseOwnedDiscovery()
        }
    }

    fun restore() = load(null)

    fun choose(name: String) {
        if (name.isNotEmpty()) load(name)
    }

    private fun load(explicitName: String?) {
        if (!active || !foreground || blocked) return
        // An automatic restore never restarts a running load, but an explicit choice always
        // replaces it.
        if (explicitName == null && request?.isActive == true) return
        revision += 1
        request?.cancel()
        val token = revision
        mutable.update { it.copy(planning = true, message = null) }
        request = scope.launch {
            try {
                if (!accepts(token)) return@launch
                val h = history()
                if (!accepts(token)) return@launch
                // Keep the pending plan only while it belongs to this account and a saved
                // device or network still matches it.
                val pendingPlan = pending
                val remembered = pendingPlan?.takeIf { plan ->
                    plan.accountId == account && (h.catalog.devices.any { it.address == plan.peer } ||
                        h.networks.any { it.identity.matches(plan.expectedDeviceId.orEmpty()) })
                }
                // An explicit name builds a fresh plan. Otherwise the remembered plan wins over a
                // new automatic plan built from the Bluetooth target.
                val plan = if (explicitName != null) {
                    SavedReconnectPolicy.plan(
                        explicitName,
                        h.catalog.devices,
                        h.networks,
                        h.selected,
                        h.capabilities,
                        account,
                    )
                } else {
                    remembered ?: SavedReconnectPolicy.automatic(
                        WorkbenchSelectionPolicy.bluetoothTarget(h.catalog, h.selected),
                        h.catalog.devices,
                        h.networks,
                        h.capabilities,
                        account,
                    )
                }
                if (plan != null) {
                    mutable.update {
                        it.copy(
                            plan = plan,
                            historyLoaded = true,
                            usesBluetoothRecovery = explicitName != null ||
                                (plan.peer != null && plan.targetName != null),
                        )
                    }
                    // Explicit choices skip the gate claim and the LAN check.
                    if (explicitName != null) {
                        gate.userRequested(plan.peer, account, session)
                        pending = plan
                        // A refused connect ends the activation so the gate is not left held.
                        if (!connect(plan)) gate.endActivation()
                        return@launch
                    }
                    // The gate decides from the current live and busy readings; a refusal stops
                    // this load without connecting.
                    if (!gate.claim(plan, session, live(), busy())) {
                        return@launch
                    }
                    PowerDiagnostics.record { "reconnect_lan_check_start hasSavedWifi=${plan.hasSavedWifi}" }
                    // Non-cancellation failures in restoreLan count as not restored. Cancellation
                    // is rethrown so the coroutine still stops.
                    val restored = if (plan.hasSavedWifi) {
                        try {
                            restoreLan(plan) { accepts(token) }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            false
                        }
                    } else {
                        false
                    }
                    PowerDiagnostics.record { "reconnect_lan_check_end restored=$restored" }
                    // Checks again after the suspending LAN step; if live or busy now reports
                    // true, connect is skipped.
                    if (!accepts(token) || live() || busy()) return@launch
                    pending = plan
                    if (!connect(plan)) gate.endActivation()
                    return@launch
                }
                // With no plan, the state is replaced outright, clearing any earlier plan and
                // message.
                mutable.value = SavedReconnectState(historyLoaded = true)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Sets a user-facing error only if this load is still accepted.
                if (accepts(token)) mutable.update { it.copy(message = "无法读取已保存设备，请重试。") }
            } finally {
                // Only the newest load may clear request and planning. An older load finishing
                // late must not null out its replacement's job.
                if (token == revision) {
                    request = null
                    mutable.update { it.copy(planning = false) }
                }
            }
        }
    }

    // Informs the gate and cancels work but keeps the published plan, only ending planning.
    fun suppress() {
        gate.suppress(account, session)
        revision += 1
        request?.cancel()
        request = null
        pending = null
        mutable.update { it.copy(planning = false) }
    }

    // Registers a user request with no peer and resets the published state completely.
    fun newDeviceRequested() {
        gate.userRequested(null, account, session)
        revision += 1
        request?.cancel()
        request = null
        pending = null
        mutable.value = SavedReconnectState()
    }

    fun deactivate() {
        active = false
        foreground = false
        revision += 1
        request?.cancel()
        request = null
        pending = null
        mutable.value = SavedReconnectState()
    }
}
