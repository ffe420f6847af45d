/*
 * Drives joining a Wi-Fi hotspot through a HotspotPlatform and publishes progress as a
 * HotspotUiState flow. Each public action launches a coroutine on the given scope and captures a
 * revision token. accepts then discards results once the revision has moved or the coordinator is
 * inactive, so bumping the counter invalidates all older work at once. A join runs begin, then
 * runJoin, then verify, which polls the current SSID and records a confirmed name in history.
 * refresh reads the current network on its own job, guarded by readRevision, and a false account
 * check deactivates the coordinator for good.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class HotspotCoordinator(
    private val scope: CoroutineScope,
    private val platform: HotspotPlatform,
    internal val history: HotspotHistoryStore,
    private val isCurrentAccount: suspend () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        private const val DEFAULT_PASSPHRASE = "12345678"
    }

    private val mutable = MutableStateFlow(HotspotUiState())
    val state = mutable.asStateFlow()
    private var active = true
    /**
     * Every platform change event triggers refresh while active; deactivate cancels this
     * collector.
     */
    private val observation = scope.launch {
        platform.changes.collect { if (active) refresh() }
    }
    /**
     * job holds the join or verify coroutine and readJob holds the refresh read, so
     * cancelPendingWork can stop both.
     */
    private var job: Job? = null
    private var readJob: Job? = null
    /**
     * readRevision is bumped by refresh, checkCurrent and cancelPendingWork, so only the newest
     * read may write state.
     */
    private var readRevision = 0L
    /**
     * revision is bumped by begin, checkCurrent and cancelPendingWork; tokens captured before a
     * bump fail accepts.
     */
    private var revision = 0L

    init {
        restore()
    }

    fun access() = platform.access()

    // Work started under an older revision is stale; a switched account shuts the coordinator down.
    private suspend fun accepts(token: Long): Boolean {
        // Throws if the calling coroutine was cancelled, so cancelled work stops at its next
        // check.
        currentCoroutineContext().ensureActive()
        if (!active || revision != token) return false
        val current = isCurrentAccount()
        // Checked again because active or revision may change while isCurrentAccount suspends.
        if (!active || revision != token) return false
        if (!current) {
            deactivate()
            return false
        }
        return true
    }

    fun restore() {
        if (!active) return
        // The token is read without incrementing it, so restoring names cancels nothing, yet any
        // later join or cancel discards this result.
        val token = revision
        scope.launch {
            try {
                val saved = withContext(io) { history.read() }
                if (accepts(token)) mutable.update { it.copy(knownSsids = saved.names) }
            } catch (cancelled: CancellationException) {
                // Rethrown so the generic catch below does not swallow cancellation.
                throw cancelled
            } catch (_: Exception) {
                // Unreadable history keeps the current names.
            }
        }
    }

    fun search(): Boolean {
        // A search passes no SSID, so runJoin skips prepare and begin keeps the previously
        // selected name.
        return begin(HotspotJoinRequest(ssid = null, passphrase = DEFAULT_PASSPHRASE, isOpen = false))
    }

    fun choose(ssid: String, passphrase: String? = null, isOpen: Boolean = false): Boolean {
        // An open network gets a null secret; otherwise a missing passphrase falls back to the
        // default, so choose("X") joins with the default and choose("X", "abc", isOpen = true)
        // still sends null.
        val secret = if (isOpen) null else passphrase ?: DEFAULT_PASSPHRASE
        if (!HotspotPolicy.acceptsSsid(ssid) || !HotspotPolicy.acceptsPassphrase(secret.orEmpty(), isOpen)) {
            return false
        }
        return begin(HotspotJoinRequest(ssid = ssid, passphrase = secret, isOpen = isOpen))
    }

    fun choose(code: HotspotQrCode) = choose(code.ssid, code.passphrase, code.isOpen)

    private fun begin(request: HotspotJoinRequest): Boolean {
        // Starting is refused while the state reports busy, and the caller learns this from the
        // false result.
        if (!active || state.value.busy) return false
        cancelPendingWork()
        // cancelPendingWork already bumped revision, so the token is newer still; from revision 4,
        // the cancel makes 5 and this join takes 6.
        val token = ++revision
        // Access is sampled once, shown in state and passed to runJoin, so both see the same
        // value.
        val access = platform.access()
        mutable.update {
            it.copy(
                phase = if (request.searches) HotspotPhase.SELECTING else HotspotPhase.JOINING,
                selectedSsid = request.ssid ?: it.selectedSsid,
                message = null,
                access = access
            )
        }
        job = scope.launch {
            try {
                runJoin(request, token, access)
            } catch (timeout: TimeoutCancellationException) {
                if (active && revision == token) {
                    mutable.update { it.copy(phase = HotspotPhase.FAILED, message = "系统尚未确认加入热点。请查看系统 Wi-Fi 后，再检查当前连接。") }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (accepts(token)) {
                    mutable.update {
                        it.copy(
                            phase = if (request.searches) HotspotPhase.SEARCH_FAILED else HotspotPhase.FAILED,
                            message = "系统未能加入所选热点。可以重试连接，或展开其他连接方式。"
                        )
                    }
                }
            } finally {
                // Cleared only if no newer work has replaced the job field meanwhile.
                if (revision == token) job = null
            }
        }
        return true
    }

    private suspend fun runJoin(request: HotspotJoinRequest, token: Long, access: HotspotAccess) {
        if (!accepts(token)) return
        if (request.ssid != null) withContext(io) { platform.prepare(request) }
        if (!accepts(token)) return
        // Without READY access the join ends UNAVAILABLE, showing that access's own message.
        if (access != HotspotAccess.READY) {
            mutable.update { it.copy(phase = HotspotPhase.UNAVAILABLE, message = access.message) }
            return
        }
        // A search's connect is unbounded, while a named join is limited to 45 seconds.
        val result = if (request.searches) {
            platform.connect(request)
        } else {
            withTimeout(45_000) { platform.connect(request) }
        }
        if (!accepts(token)) return
        when (result) {
            HotspotJoinResult.CANCELLED -> {
                mutable.update { it.copy(phase = HotspotPhase.IDLE) }
                refresh()
            }
            HotspotJoinResult.SETTINGS_REQUIRED -> mutable.update {
                it.copy(
                    phase = HotspotPhase.UNAVAILABLE,
                    message = HotspotAccess.SYSTEM_SETTINGS.message,
                    access = HotspotAccess.SYSTEM_SETTINGS
                )
            }
            // Only AVAILABLE moves on to confirming the network via verify.
            HotspotJoinResult.AVAILABLE -> verify(request.ssid, token)
        }
    }

    private suspend fun verify(requested: String?, token: Long) {
        mutable.update { it.copy(phase = HotspotPhase.VERIFYING) }
        // At most 12 reads with a 750 ms pause after each, about 9 seconds of waiting, and the 15
        // second cap also bounds slow currentSsid calls.
        val confirmed = withTimeoutOrNull(15_000) {
            repeat(12) {
                val current = platform.currentSsid()
                // This exception is not turned into null by withTimeoutOrNull; it ends the
                // coroutine through the callers' rethrow.
                if (!accepts(token)) throw CancellationException()
                // A named join expects its own SSID; a search accepts whatever current name passes
                // the SSID policy, then confirmsJoin compares it with the current one.
                val expected = requested.takeIf { it != null } ?: current?.takeIf(HotspotPolicy::acceptsSsid)
                if (expected != null && HotspotPolicy.confirmsJoin(expected, current)) return@withTimeoutOrNull expected
                delay(750)
            }
            null
        }
        if (!accepts(token)) return
        if (confirmed == null) {
            mutable.update {
                it.copy(
                    phase = HotspotPhase.FAILED,
                    message = "尚未确认手机连接到所选热点。请在系统 Wi-Fi 中核对后，点“检查当前连接”。"
                )
            }
            return
        }
        val saved = withContext(io) {
            // A search first passes the confirmed name through allowExplicit, then both paths
            // remember it in history.
            history.update { names ->
                (if (requested == null) names.allowExplicit(confirmed) else names).remember(confirmed, confirmed)
            }
        }
        if (accepts(token)) {
            mutable.update {
                it.copy(
                    phase = HotspotPhase.JOINED,
                    selectedSsid = confirmed,
                    knownSsids = saved.names,
                    message = null
                )
            }
        }
    }

    fun checkCurrent() {
        // Without a selected SSID there is nothing to verify, so it returns silently.
        val selected = state.value.selectedSsid ?: return
        if (!active || state.value.busy) return
        readJob?.cancel()
        // Bumping readRevision keeps a refresh still in flight from overwriting the verify result.
        readRevision += 1
        val token = ++revision
        // Stored in job so cancelPendingWork and cancelConnection can stop the verify.
        job = scope.launch {
            try {
                if (accepts(token)) verify(selected, token)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (accepts(token)) {
                    mutable.update {
                        it.copy(
                            phase = HotspotPhase.FAILED,
                            message = "无法确认当前热点，请检查手机 Wi-Fi 后重试。"
                        )
                    }
                }
            } finally {
                if (revision == token) job = null
            }
        }
    }

    fun refresh() {
        if (!active || state.value.busy) return
        readJob?.cancel()
        readRevision += 1
        val read = readRevision
        // refresh takes the current revision without bumping it, so it never invalidates a join.
        val token = revision
        readJob = scope.launch {
            try {
                // A timeout after 3 seconds or a name rejected by policy both become null.
                val current = withTimeoutOrNull(3_000) { platform.currentSsid() }?.takeIf(HotspotPolicy::acceptsSsid)
                // Dropped if a join became busy meanwhile or a newer read started.
                if (!accepts(token) || read != readRevision || state.value.busy) return@launch
                if (current == null) {
                    // Losing the network only demotes JOINED to IDLE; FAILED and its message stay.
                    mutable.update { if (it.phase == HotspotPhase.JOINED) it.copy(phase = HotspotPhase.IDLE) else it }
                } else {
                    val saved = withContext(io) { history.read() }
                    // Checked again because the history read suspended.
                    if (accepts(token) && read == readRevision && !state.value.busy) {
                        mutable.update {
                            it.copy(
                                phase = HotspotPhase.JOINED,
                                selectedSsid = current,
                                knownSsids = saved.names,
                                message = null
                            )
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A failed read takes the same demotion but does not consult the account check.
                if (active && revision == token && readRevision == read) {
                    mutable.update { if (it.phase == HotspotPhase.JOINED) it.copy(phase = HotspotPhase.IDLE) else it }
                }
            }
        }
    }

    fun cancelConnection() {
        if (!state.value.busy) return
        // Read before cancelPendingWork, which resets a busy phase to IDLE.
        val searching = state.value.phase == HotspotPhase.SELECTING
        cancelPendingWork()
        // A cancelled search re-reads the current network; a cancelled named join reports FAILED,
        // since the system may still be switching.
        if (searching) {
            refresh()
        } else {
            mutable.update { it.copy(phase = HotspotPhase.FAILED, message = "已停止等待连接结果。系统可能仍在切换 Wi-Fi，可点“检查当前连接”确认。") }
        }
    }

    fun cancelPendingWork() {
        // Counters rise before the jobs are cancelled, so a coroutine resuming in between already
        // fails its token check.
        revision += 1
        readRevision += 1
        job?.cancel()
        job = null
        readJob?.cancel()
        readJob = null
        platform.cancelPending()
        mutable.update { if (it.busy) it.copy(phase = HotspotPhase.IDLE) else it }
    }

    fun presentation(pageVisible: Boolean, inBackground: Boolean) {
        // Whether leaving the page or going to background cancels work is decided by
        // HotspotPolicy.shouldCancel.
        if (HotspotPolicy.shouldCancel(pageVisible, inBackground, state.value.busy)) cancelPendingWork()
    }

    fun forget(ssid: String) {
        if (!active || state.value.busy) return
        val token = revision
        scope.launch {
            try {
                if (!accepts(token)) return@launch
                val saved = withContext(io) {
                    history.update { it.forget(ssid) }
                }
                if (accepts(token)) {
                    mutable.update { current ->
                        current.copy(
                            knownSsids = saved.names,
                            phase = if (current.connectedSsid?.equals(ssid, ignoreCase = true) == true) HotspotPhase.IDLE else current.phase
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A failed history write keeps the names and only sets an error message.
                if (accepts(token)) mutable.update { it.copy(message = "无法保存设备记录，请重试。") }
            }
        }
    }

    fun deactivate() {
        // No code sets active back to true, so a deactivated coordinator ignores every later call.
        active = false
        cancelPendingWork()
        observation.cancel()
        platform.release()
        // Cleared last so the published state does not keep the old account's SSIDs.
        mutable.value = HotspotUiState()
    }
}
