/*
 * Matches scanned Bluetooth advertisements against a wanted projector. init validates the id and
 * the optional address; accepts judges one advertisement, and connected picks one from a scan list
 * using the same rules.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.BluetoothAdvertisement
import vip.artpanda.android.projector.DeviceCatalog
import vip.artpanda.android.projector.ProjectorAdvertisement

data class ProjectionBleTarget(
    val deviceId: String,
    val name: String,
    val verifiedAddress: String? = null,
) {
    init {
        // Twelve upper-case hex digits, not all zero.
        require(deviceId.matches(Regex("[0-9A-F]{12}")) && deviceId.any { it != '0' })
        require(verifiedAddress == null || DeviceCatalog.validAddress(verifiedAddress))
    }

    private val wantedName get() = name.trim()
    private val explicitName get() = wantedName.startsWith("ym_", true)

    fun accepts(candidate: BluetoothAdvertisement): Boolean {
        if (!DeviceCatalog.validAddress(candidate.address)) return false
        // A verified address match accepts the device before any name or service check.
        if (candidate.address.equals(verifiedAddress, true)) return true
        if (!ProjectorAdvertisement.accepted(candidate.name, candidate.services)) return false
        // A wanted name starting with ym_ must match the candidate's name, ignoring case;
        // otherwise acceptance needs no verified address.
        return when {
            explicitName -> candidate.name?.equals(wantedName, true) == true
            verifiedAddress == null -> true
            else -> false
        }
    }

    fun connected(candidates: List<BluetoothAdvertisement>): BluetoothAdvertisement? {
        // A verified address returns only its exact match, or null, with no fallback.
        verifiedAddress?.let { exact ->
            return candidates.firstOrNull { it.address.equals(exact, true) }
        }
        // Prefer an accepted device with a "ym_" name, otherwise the first accepted one.
        val accepted = candidates.filter(::accepts)
        return accepted.firstOrNull {
            it.name?.startsWith("ym_", true) == true
        } ?: accepted.firstOrNull()
    }
}
