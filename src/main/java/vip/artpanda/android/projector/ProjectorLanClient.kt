/*
 * Turns replies from the LAN transport into domain values and gates every write. Each read names
 * an endpoint path, an optional query and an optional timeout, then hands the bytes to a decoder.
 * Only identity also checks a device id. The write paths (command, submit, forget) check for
 * cancellation and for writesBlocked, then need the transport to support that kind of write, and
 * report busy otherwise.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlin.text.toBigDecimalOrNull

/**
 * Domain layer over LAN firmware requests.
 *
 * It adds JSON meaning, identity checks after reads, write gates and acknowledgement judgement. It retains no request or response
 * bytes between calls.
 */
internal class ProjectorLanClient(
    private val transport: LanTransport,
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val writesBlocked: () -> Boolean = { false }
) : ProjectorDeviceLan, ProjectorWifiRemovalLan, ProjectorProjectionModeLan {
    // If expectedDeviceId is empty, no match is checked and any decoded identity is returned. A
    // cancellation that arrives during the read stops the call before the check.
    override suspend fun identity(address: String, expectedDeviceId: String): ProjectorLanIdentity {
        val identity = ProjectorLanIdentity.decode(
            transport.read(LanReadRequest(address, "/setting_get"))
        )
        currentCoroutineContext().ensureActive()
        if (expectedDeviceId.isNotEmpty() && !identity.matches(expectedDeviceId)) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        return identity
    }

    // Unlike identity, this checks no device id and lets the caller choose the read timeout.
    override suspend fun probeIdentity(address: String, timeoutMs: Long): ProjectorLanIdentity =
        ProjectorLanIdentity.decode(
            transport.read(LanReadRequest(address, "/setting_get", timeoutMs = timeoutMs))
        )

    // The query value is the current wallClock reading, so calls at different milliseconds send
    // different query strings.
    override suspend fun runtime(address: String): ProjectorNativeState =
        ProjectorNativeState.decode(
            transport.read(
                LanReadRequest(
                    address,
                    "/device_info",
                    query = listOf("projection_delivery" to wallClock().toString())
                )
            )
        )

    // Same endpoint as runtime, but the time value goes under the "_" key and a different decoder
    // reads the reply.
    override suspend fun projectionMode(address: String): ProjectionModeSnapshot =
        ProjectionModeProtocol.decode(
            transport.read(
                LanReadRequest(
                    address,
                    "/device_info",
                    query = listOf("_" to wallClock().toString())
                )
            )
        )

    // The write goes through command, so the write gate and the transport check apply before the
    // reply is judged.
    override suspend fun setProjectionMode(
        address: String,
        mode: ProjectorProjectionMode
    ): ProjectionModeAcknowledgement =
        ProjectionModeProtocol.acknowledgement(
            command(LanCommandRequest(address, mode.command))
        )

    // Makes two reads in order: the saved list from /wifi_get, then runtime's /device_info for the
    // online state. The cancellation check between them skips the second read if the call is
    // cancelled.
    override suspend fun networks(address: String): List<DeviceWifiNetwork> {
        val saved = DeviceWifiPolicy.decode(
            transport.read(LanReadRequest(address, "/wifi_get"))
        )
        currentCoroutineContext().ensureActive()
        return DeviceWifiPolicy.applyingOnline(runtime(address).networkOnline, saved)
    }

    override suspend fun stationAddress(address: String): String? =
        DeviceWifiPolicy.stationAddress(
            transport.read(LanReadRequest(address, "/device_info"))
        )

    // Power reads are capped at 2000 ms. Most other reads here pass no timeoutMs.
    override suspend fun readPower(address: String): NativePowerReport =
        NativePowerReport.decode(
            transport.read(
                LanReadRequest(address, "/device_info", timeoutMs = 2_000L)
            )
        )

    override suspend fun removalSnapshot(address: String): WifiRemovalSnapshot =
        WifiRemovalPolicy.snapshot(
            transport.read(LanReadRequest(address, "/device_info", timeoutMs = 1_200L))
        )

    override suspend fun savedNetworks(
        address: String,
        snapshot: WifiRemovalSnapshot
    ): List<WifiRemovalNetwork> =
        WifiRemovalPolicy.savedNetworks(
            transport.read(LanReadRequest(address, "/wifi_get")),
            snapshot
        )

    // The ssid_hex value tells the device which saved network's forget progress to report.
    override suspend fun forgetStatus(
        address: String,
        network: WifiRemovalNetwork
    ): WifiRemovalStatus =
        WifiRemovalPolicy.status(
            transport.read(
                LanReadRequest(
                    address,
                    "/wifi_get",
                    query = listOf(
                        "forget_status" to "1",
                        "ssid_hex" to network.hex
                    ),
                    timeoutMs = 1_200L
                )
            ),
            network
        )

    // A blocked write and a transport that cannot remove networks both raise the same BUSY
    // failure. The outcome is judged only if the coroutine is still active.
    override suspend fun forget(request: LanForgetRequest) {
        currentCoroutineContext().ensureActive()
        if (writesBlocked()) {
            throw WifiRemovalException(WifiRemovalFailure.BUSY)
        }
        val communication = transport as? LanWifiRemovalTransport
            ?: throw WifiRemovalException(WifiRemovalFailure.BUSY)
        val outcome = communication.forget(request)
        currentCoroutineContext().ensureActive()
        WifiRemovalPolicy.acknowledgement(outcome)
    }

    // Returns the raw reply bytes unjudged, and callers decode them.
    override suspend fun command(request: LanCommandRequest): ByteArray {
        currentCoroutineContext().ensureActive()
        if (writesBlocked()) {
            throw LanException(LanError.BUSY)
        }
        return (transport as? LanControlTransport)?.command(request)
            ?: throw LanException(LanError.BUSY)
    }

    // use closes the submission even when the write or the reply check throws.
    override suspend fun submit(address: String, network: DeviceWifiNetwork, password: String) {
        currentCoroutineContext().ensureActive()
        if (writesBlocked()) {
            throw LanException(LanError.BUSY)
        }
        val writer = transport as? LanWifiTransport
            ?: throw LanException(LanError.BUSY)
        LanWifiSubmission(address, network, password).use { submission ->
            val response = writer.submit(submission)
            currentCoroutineContext().ensureActive()
            // An unreadable reply is treated as having no code.
            val code = runCatching {
                (LanJson.read(response, LanError.INVALID_WIFI) as? JsonObject)?.get("code") as? JsonPrimitive
            }.getOrNull()
            // A non-string code that is true or a non-zero number means the device refused the write.
            if (code != null && !code.isString) {
                // Worked cases: code 2 fails; code true fails; code false reads as content
                // "false", which does not parse, so it becomes 0 and passes; code 0.5 truncates to
                // 0 and passes; JSON null has content "null" and passes. A string such as "1"
                // never reaches this line.
                val failed = code.booleanOrNull == true ||
                    (code.content.toBigDecimalOrNull()?.toInt() ?: 0) != 0
                if (failed) throw LanException(LanError.BUSY)
            }
        }
    }
}
