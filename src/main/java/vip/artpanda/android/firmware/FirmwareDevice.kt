/*
 * Builds a FirmwareDevice from identity JSON read before and after a runtime-state read. The
 * device is rejected unless both identity reads agree and match the expected firmware's device,
 * and the product, model, chip and version fields pass their checks. Identity or address
 * mismatches throw LanException; unexpected fields throw FirmwareException with INVALID_DEVICE,
 * and a different reported release throws DEVICE_CHANGED.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanJson
import vip.artpanda.android.projector.ProjectorLanAddress
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorNativeState

data class FirmwareDevice(
    val firmware: FirmwareVersion,
    val ipAddress: String,
    val chip: String,
    val layout: String?,
    val networkOnline: Boolean,
    val ready: Boolean
) {
    companion object {
        fun decode(
            before: ByteArray,
            runtime: ByteArray,
            after: ByteArray,
            firmware: FirmwareVersion,
            ipAddress: String
        ): FirmwareDevice {
            val identity = ProjectorLanIdentity.decode(before)
            // The raw identities are compared before any JSON field is checked, so a device
            // swapped between reads is reported as IDENTITY_MISMATCH rather than INVALID_DEVICE.
            if (
                identity != ProjectorLanIdentity.decode(after) ||
                !identity.matches(firmware.identity.deviceId) ||
                !ProjectorLanAddress.valid(ipAddress)
            ) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
            val identityObject = decodeRead(before)
            val identityAfter = decodeRead(after)
            val native = decodeRead(runtime)
            val chip = identityObject["chip"].firmwareString()
            val version = identityObject["version"].firmwareString()
            val platform = identityObject["model"]
            // The identity read before and after the runtime state must describe the same device.
            val stable = listOf("product", "version", "device_name", "mac", "chip").all {
                identityObject[it].firmwareString() == identityAfter[it].firmwareString()
            }
            // Because && binds tighter than ||, the model fails only when it is present, not JSON
            // null, and neither empty nor Y02. The version fails only when it has no release
            // number and is not a ten-digit string other than all zeros.
            if (
                !stable ||
                identityObject["product"].firmwareString() != "HC15B200" ||
                platform != null &&
                platform != JsonNull &&
                platform.firmwareString() !in listOf("", "Y02") ||
                chip.isNullOrEmpty() ||
                version == null ||
                FirmwarePolicy.releaseNumber(version) == null &&
                !(Regex("[0-9]{10}").matches(version) && version != "0000000000")
            ) {
                throw FirmwareException(FirmwareError.INVALID_DEVICE)
            }
            // A ten-digit version with no release number skips this comparison, so only parseable
            // versions are held to the expected release.
            FirmwarePolicy.releaseNumber(version)?.let {
                if (it != firmware.releaseNumber) {
                    throw FirmwareException(FirmwareError.DEVICE_CHANGED)
                }
            }
            val state = ProjectorNativeState.decode(runtime)
            return FirmwareDevice(
                firmware,
                ipAddress,
                chip.lowercase(),
                native["ota_layout_v1"].firmwareString(),
                state.networkOnline,
                state.ready
            )
        }

        /**
         * A payload that parses but is not a JSON object is rejected as INVALID_DEVICE.
         */
        private fun decodeRead(bytes: ByteArray): JsonObject =
            LanJson.read(bytes, LanError.INVALID_IDENTITY) as? JsonObject
                ?: throw FirmwareException(FirmwareError.INVALID_DEVICE)
    }
}
