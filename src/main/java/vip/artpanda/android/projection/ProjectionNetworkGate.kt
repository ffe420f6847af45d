/*
 * Checks that a projector is reachable on the same Wi-Fi as the phone and reports the expected
 * identity, then returns a proof whose callback can re-run that check later. verify validates the
 * target and snapshots the phone's Wi-Fi. Inside one timeout it tries up to three records through
 * inspect: the stored one, one built from the hint, and one from recover. Between suspending
 * steps, current re-validates the target and compares the phone's Wi-Fi with the first snapshot,
 * so a network change partway through fails. rethrowDefinite decides which failures end the check
 * and which let the next source be tried.
 */
package vip.artpanda.android.projection

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorLanAddress
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorLanInspection
import vip.artpanda.android.projector.WifiDeviceRecord

class ProjectionNetworkGate(
    private val phone: () -> ProjectionWifiSnapshot?,
    private val lan: ProjectorLanInspection,
    private val validate: suspend (ProjectionDeviceTarget) -> Unit,
    private val hint: suspend (String) -> ProjectionDeviceWifiHint?,
    private val recover: suspend (WifiDeviceRecord, ProjectionWifiSnapshot) -> WifiDeviceRecord,
) : ProjectionNetworkCheck {
    override suspend fun verify(target: ProjectionDeviceTarget): ProjectionNetworkProof {
        validate(target)
        val wifi = phone() ?: throw ProjectionNetworkException(ProjectionNetworkError.PHONE_WIFI)
        // At least one subnet needs a prefix in 1..32 and an address that ProjectorLanAddress
        // accepts; otherwise nothing could be matched, so the check ends before any network call.
        if (wifi.subnets.none { it.prefix in 1..32 && ProjectorLanAddress.valid(it.address) }) {
            throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        }
        return try {
            // The 18_000 ms budget covers all attempts together, and the catch below turns its
            // expiry into UNCONFIRMED.
            withTimeout(18_000) {
                var lastFailure: Exception? = null
                var subject = target.wifi
                if (subject != null) {
                    try {
                        return@withTimeout inspect(target, wifi, subject)
                    } catch (error: Exception) {
                        // A TimeoutCancellationException is a CancellationException, so
                        // rethrowDefinite rethrows it here and a timeout is never kept as a
                        // retryable failure.
                        rethrowDefinite(error)
                        lastFailure = error
                    }
                }
                // Checking before and after hint means a Wi-Fi or target change during the lookup
                // is caught before its result is used.
                current(target, wifi)
                val added = hint(target.deviceId)
                current(target, wifi)
                if (added != null) {
                    if (added.deviceId != target.deviceId) throw LanException(LanError.IDENTITY_MISMATCH)
                    val address = added.address ?: throw ProjectionNetworkException(ProjectionNetworkError.DEVICE_WIFI)
                    if (!wifi.contains(address)) {
                        throw ProjectionNetworkException(ProjectionNetworkError.DIFFERENT_NETWORK)
                    }
                    // Keeps the stored hotspot name if there is one; otherwise it uses the last
                    // six characters of the device id, so ABCDEF123456 gives YM-123456.
                    val ssid = subject?.hotspotSsid ?: ("YM-" + target.deviceId.takeLast(6))
                    subject = WifiDeviceRecord(
                        identity = ProjectorLanIdentity("HC15B200", ssid, target.deviceId),
                        hotspotSsid = ssid,
                        ipAddress = address
                    )
                    try {
                        return@withTimeout inspect(target, wifi, subject)
                    } catch (error: Exception) {
                        rethrowDefinite(error)
                        lastFailure = error
                    }
                }
                // With neither a stored nor a hinted record there is nothing to recover, so a kept
                // network error is surfaced, or else UNCONFIRMED.
                if (subject == null) {
                    if (lastFailure is ProjectionNetworkException) throw lastFailure
                    throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
                }
                current(target, wifi)
                // Failures from recover and from this last inspect are not caught locally and go
                // to the outer handlers.
                val recovered = recover(subject, wifi)
                current(target, wifi)
                inspect(target, wifi, recovered)
            }
        } catch (error: TimeoutCancellationException) {
            // Re-checking first lets a lost Wi-Fi report PHONE_WIFI instead of a plain timeout.
            current(target, wifi)
            throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        } catch (error: Exception) {
            rethrowDefinite(error)
            current(target, wifi)
            // Non-final failures that are not ProjectionNetworkException, such as other
            // LanException kinds, are reported as UNCONFIRMED.
            throw (error as? ProjectionNetworkException)
                ?: ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        }
    }

    private suspend fun inspect(target: ProjectionDeviceTarget, wifi: ProjectionWifiSnapshot, subject: WifiDeviceRecord): ProjectionNetworkProof {
        current(target, wifi)
        // The record must be valid and match the device id before its address is contacted.
        if (!subject.valid || !subject.identity.matches(target.deviceId)) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        if (!wifi.contains(subject.ipAddress)) {
            throw ProjectionNetworkException(ProjectionNetworkError.DIFFERENT_NETWORK)
        }
        val identity = lan.identity(subject.ipAddress, target.deviceId)
        current(target, wifi)
        // A null or non-matching live identity is IDENTITY_MISMATCH, which rethrowDefinite treats
        // as final.
        if (identity == null || !identity.matches(target.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
        val runtime = lan.runtime(subject.ipAddress)
        current(target, wifi)
        if (!runtime.networkOnline) throw ProjectionNetworkException(ProjectionNetworkError.DEVICE_WIFI)
        if (subject.ipAddress == "192.168.68.1") {
            throw ProjectionNetworkException(ProjectionNetworkError.DIFFERENT_NETWORK)
        }
        // The proof carries the live identity from lan in place of the stored one, and its
        // callback re-runs current against the starting snapshot.
        val proven = subject.copy(identity = identity)
        return ProjectionNetworkProof(proven) {
            current(target, wifi)
        }
    }

    // Fails when the target is no longer valid or the phone's Wi-Fi differs from the one the check started on.
    private suspend fun current(target: ProjectionDeviceTarget, expected: ProjectionWifiSnapshot) {
        // ensureActive makes a timeout or cancellation surface at each checkpoint, even when
        // validate and phone do not suspend.
        coroutineContext.ensureActive()
        validate(target)
        val current = phone() ?: throw ProjectionNetworkException(ProjectionNetworkError.PHONE_WIFI)
        if (current != expected) {
            throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        }
    }

    // Rethrows failures that another attempt cannot fix.
    private fun rethrowDefinite(error: Exception) {
        // Cancellation, including a timeout, is rethrown first so coroutine cancellation still
        // propagates.
        if (error is CancellationException) throw error
        when (error) {
            is ProjectionNetworkException -> when (error.kind) {
                // Other kinds, such as DIFFERENT_NETWORK and UNCONFIRMED, fall through so the next
                // record can be tried.
                ProjectionNetworkError.PHONE_WIFI,
                ProjectionNetworkError.DEVICE_WIFI -> throw error
                else -> Unit
            }
            is LanException -> when (error.kind) {
                LanError.IDENTITY_MISMATCH,
                LanError.TARGET_CHANGED,
                LanError.BUSY -> throw error
                else -> Unit
            }
            else -> Unit
        }
    }
}
