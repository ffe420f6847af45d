/*
 * Drives power-state reads and power-on commands for one bound projector connection, and publishes
 * the result as a PowerUiState flow. bind resets everything for a new context and link pair.
 * Registered observers decide whether a 50 ms polling loop runs or a single read is offered. Every
 * read or power-on goes through startOperation, which runs PowerExchange under a 60_000 ms cap. A
 * revision counter, checked by current, keeps stale jobs from writing state, and suspension blocks
 * queries after timeouts or shutdown until powerOn or confirmDashboardWake resumes them.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 维护当前连接内的开机轮询和手动开机操作。 */
class ProjectorPowerController(
    private val scope: CoroutineScope,
    private val elapsed: () -> Long,
    private val isCurrentAccount: suspend () -> Boolean,
) {
    private var link: ProjectorLink? = null
    /**
     * Each operation captures this token, and any later bind, cancelQuery or startOperation
     * increments it, so the older job's callbacks and catch blocks fail current() and drop their
     * results.
     */
    private var revision = 0L
    private val mutable = MutableStateFlow(PowerUiState())
    val state: StateFlow<PowerUiState> = mutable.asStateFlow()

    private val polling = PowerPollingPolicy()
    private val observers = PowerStatusObservers()
    private val gate = PowerQueryGate()
    private val suspension = PowerQuerySuspension()
    private val exchange = PowerExchange(elapsed)
    private var pollJob: Job? = null
    private var operationJob: Job? = null
    /**
     * True when operationJob is a status read rather than a power-on; only such jobs are cancelled
     * by stopPolling and removeObserver.
     */
    private var queryOperation = false

    fun bind(context: PowerContext?, connection: ProjectorLink?) {
        // Context and connection must be both null (unbound) or both set.
        require((context == null) == (connection == null))
        // Rebinding the same pair keeps existing observers and polling; the link is compared by
        // identity.
        if (state.value.context == context && link === connection) return
        revision += 1
        pollJob?.cancel(); pollJob = null
        operationJob?.cancel(); operationJob = null
        polling.invalidate()
        observers.clear()
        gate.invalidate()
        link = connection
        mutable.value = PowerUiState(context = context)
    }

    fun observe(id: String, context: PowerContext, untilRunning: Boolean, automaticallyOffer: Boolean = true) {
        // Only the bound, connected, unsuspended context registers; otherwise the id is removed so
        // a stale registration cannot keep polling alive.
        if (state.value.context == context && link?.connected?.value == true && !suspension.blocks(context)) {
            observers.register(id, context, untilRunning)
            // If observers need polling, the loop starts; otherwise a still-UNKNOWN state gets one
            // read offered with explicitRetry false.
            if (observers.shouldPoll(context)) startPolling(context) else if (automaticallyOffer && state.value.observed == ObservedPower.UNKNOWN) {
                readOnce(explicitRetry = false)
            }
            return
        }
        removeObserver(id)
    }

    fun removeObserver(id: String) {
        if (!observers.remove(id)) return
        val context = state.value.context
        if (context == null || !observers.shouldPoll(context)) stopPolling()
        if (observers.empty && queryOperation) cancelQuery()
    }

    private fun current(context: PowerContext, connection: ProjectorLink, token: Long): Boolean =
        revision == token && state.value.context == context && link === connection && connection.connected.value

    /**
     * isCurrentAccount suspends, so the state is checked again afterwards; a rebind during the
     * account check still rejects the operation.
     */
    private suspend fun accepts(context: PowerContext, connection: ProjectorLink, token: Long): Boolean =
        current(context, connection, token) && isCurrentAccount() && current(context, connection, token)

    private fun startPolling(context: PowerContext) {
        if (suspension.blocks(context) || pollJob?.isActive == true || !polling.start(context, elapsed())) return
        // An existing RUNNING observation is handed straight to the policy and no loop is
        // launched.
        if (state.value.observed == ObservedPower.RUNNING) { polling.receive(ProjectorPowerProtocol.DeviceState.RUNNING, context); return }
        mutable.update { it.copy(polling = true) }
        pollJob = scope.launch {
            // Holds the loop's start time; once elapsed() is 60_000 ms past it, the context is
            // suspended and polling stops with a timeout message.
            val deadline = elapsed()
            while (isActive && state.value.context == context && polling.active && observers.shouldPoll(context)) {
                if (elapsed() - deadline >= 60_000) {
                    suspension.suspend(context)
                    stopPolling()
                    mutable.update { it.copy(message = "开机状态确认超时，请检查设备后重试。") }
                    return@launch
                }
                val now = elapsed()
                val active = operationJob?.isActive == true
                // The policy sees whether an operation is in flight; reads launched here use a
                // 1_000 ms reply timeout and explicitRetry true.
                if (polling.shouldRead(now, active)) {
                    polling.didAttempt(elapsed())
                    gate.offer(context, explicitRetry = true)?.let { launchQuery(it, 1_000) }
                }
                delay(50)
            }
            // Clears the flag only if the same context is still bound, leaving a rebind's fresh
            // state untouched.
            if (state.value.context == context) mutable.update { it.copy(polling = false) }
        }
    }

    private fun stopPolling() {
        // Read before the flag is cleared; it decides both whether a running query is cancelled
        // and whether the snapshot is reset.
        val wasPolling = state.value.polling
        pollJob?.cancel(); pollJob = null
        polling.stop()
        if (wasPolling && queryOperation) cancelQuery()
        // After real polling, a snapshot that never reached RUNNING is replaced by an empty one.
        mutable.update { it.copy(polling = false, snapshot = if (wasPolling && it.observed != ObservedPower.RUNNING) PowerSnapshot() else it.snapshot) }
    }

    private fun cancelQuery() {
        if (!queryOperation || operationJob?.isActive != true) return
        // Increments first so the cancelled job's token is already stale when its cancellation
        // arrives.
        revision += 1
        operationJob?.cancel(); operationJob = null
        mutable.update { it.copy(snapshot = PowerSnapshot()) }
    }

    fun readOnce(explicitRetry: Boolean = true) {
        val context = state.value.context ?: return
        // Refused while polling, since the loop issues its own reads, while any operation runs, or
        // while suspended.
        if (state.value.polling || operationJob?.isActive == true || suspension.blocks(context)) return
        gate.offer(context, explicitRetry)?.let { launchQuery(it, 1_500) }
    }

    private fun launchQuery(consent: PowerQueryConsent, timeout: Long) {
        if (operationJob?.isActive == true || suspension.blocks(consent.context)) return
        // The consent is consumed only if it still matches the bound context.
        if (gate.consume(consent, state.value.context)) startOperation(consent.context, query = true, timeout)
    }

    fun powerOn() {
        PowerDiagnostics.record { "connection_card_on_clicked hasContext=${state.value.context != null} action=${state.value.action} polling=${state.value.polling} operationActive=${operationJob?.isActive == true}" }
        val context = state.value.context ?: return
        // Resuming lifts a suspension left by an earlier timeout or shutdown, so later observers
        // can poll again.
        if (state.value.action != ConnectionCardAction.POWER_ON || operationJob?.isActive == true) return
        suspension.resume(context)
        startOperation(context, query = false, timeout = 1_500)
    }

    private fun startOperation(context: PowerContext, query: Boolean, timeout: Long) {
        val connection = link ?: return
        revision += 1
        val token = revision
        queryOperation = query
        operationJob = scope.launch {
            try {
                if (!accepts(context, connection, token)) return@launch
                // This cap bounds the whole exchange, separately from the per-reply timeout passed
                // in.
                withTimeout(60_000) {
                    exchange.run(connection, query, timeout, { accepts(context, connection, token) }, { snapshot ->
                        if (!current(context, connection, token)) return@run
                        // 只有投影仪真实响应的 reported 才推进轮询状态机。
                        if (query && snapshot.phase == PowerPhase.RESPONDED && snapshot.reported != null) {
                            polling.receive(snapshot.reported, context)
                        }
                        mutable.update {
                            it.copy(
                                snapshot = snapshot,
                                polling = polling.active,
                                lastPolled = polling.lastReply,
                                message = when (snapshot.phase) {
                                    // A query that fails while polling is still active shows the
                                    // waiting message; a failed power-on command shows the
                                    // check-power message.
                                    PowerPhase.FAILED -> if (query && polling.active) "正在开机，请稍候…"
                                    else if (query) "未开机，请稍后重试。"
                                    else "未开机，请检查设备电源和距离后重试。"
                                    else -> null
                                },
                            )
                        }
                    })
                }
            } catch (_: TimeoutCancellationException) {
                // TimeoutCancellationException is a CancellationException, so this clause must
                // stay above the next. polling.stop() makes the poll loop's condition fail, and
                // the link is closed.
                if (current(context, connection, token)) {
                    suspension.suspend(context)
                    polling.stop()
                    connection.close()
                    mutable.update { it.copy(polling = false, snapshot = PowerSnapshot(phase = PowerPhase.FAILED, failure = PowerFailure.TIMEOUT), message = "开机操作超时，已停止执行，请重新连接设备。") }
                }
            } catch (cause: CancellationException) {
                // Cancellation from bind or cancelQuery is rethrown rather than reported as a
                // failure.
                throw cause
            } catch (_: Exception) {
                if (current(context, connection, token)) {
                    mutable.update { it.copy(snapshot = PowerSnapshot(phase = PowerPhase.FAILED, failure = PowerFailure.DISCONNECTED), message = "连接已变化，请返回重新选择设备。") }
                }
            }
        }
    }

    /** 唤醒只恢复状态观察，不发送开机操作。 */
    fun confirmDashboardWake(context: PowerContext, observerId: String): Boolean {
        PowerDiagnostics.record { "dashboard_wake_confirmed queryOnly=true contextMatches=${state.value.context == context} operationActive=${operationJob?.isActive == true} polling=${state.value.polling} observed=${state.value.observed} connected=${link?.connected?.value == true}" }
        if (state.value.context != context || operationJob?.isActive == true || state.value.polling || state.value.observed == ObservedPower.RUNNING || link?.connected?.value != true) return false
        suspension.resume(context)
        stopPolling()
        // stopPolling keeps the snapshot when nothing was polling, so the policy and the snapshot
        // are reset explicitly before observing again.
        polling.invalidate()
        mutable.update { it.copy(snapshot = PowerSnapshot(), lastPolled = null, message = null) }
        observe(observerId, context, untilRunning = true)
        // True only if observe actually started the polling loop.
        return state.value.polling
    }

    /** 关机前暂停该连接的查询；可选保留此前观测到的电源状态。 */
    fun prepareForShutdown(context: PowerContext, preserveObserved: Boolean = false): Boolean {
        if (state.value.context != context || link?.connected?.value != true) return false
        if (operationJob?.isActive == true || state.value.snapshot.phase == PowerPhase.WAITING) return false
        // Captured before suspendAfterShutdown empties the snapshot, so it can be written back
        // when preserveObserved is set.
        val readable = state.value.observed
        suspendAfterShutdown(context)
        if (preserveObserved) mutable.update { it.copy(snapshot = it.snapshot.copy(observed = readable)) }
        return true
    }

    /** 暂停该连接的查询，清空观察者并重置状态。 */
    fun suspendAfterShutdown(context: PowerContext) {
        if (state.value.context != context) return
        // Suspending first makes observe and readOnce refuse this context until powerOn or
        // confirmDashboardWake resumes it.
        suspension.suspend(context)
        observers.clear()
        stopPolling()
        // Also cancels a query started by readOnce, which stopPolling leaves running; a power-on
        // operation is not cancelled.
        cancelQuery()
        mutable.update { it.copy(snapshot = PowerSnapshot(), message = null) }
    }
}
