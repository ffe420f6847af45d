/*
 * Keeps the serializable list of added projectors, most recently connected first, with the
 * selected record's id; each operation returns a new copy and never mutates this one.
 */
package vip.artpanda.android.projector

import kotlinx.serialization.Serializable

/** Added projectors, most recent first, and the currently selected one. */
@Serializable
data class DeviceCatalog(
    val devices: List<AddedProjector> = emptyList(),
    val selectedId: String? = null,
) {
    val selected: AddedProjector? get() = devices.firstOrNull { it.id == selectedId }

    fun remember(name: String, address: String, now: Long): DeviceCatalog {
        val clean = name.trim()
        // The trimmed name must be non-blank and at most 256 UTF-8 bytes, and the address must
        // pass validAddress; otherwise this throws IllegalArgumentException.
        require(clean.isNotEmpty() && clean.toByteArray().size <= 256 && validAddress(address))
        // A stored record matching by address or by advertised name identity is updated in place,
        // so its id and addedAt survive a rename or new address.
        val previous = devices.firstOrNull {
            it.address == address || ProjectorAdvertisement.sameAdvertisedIdentity(it.name, clean)
        }
        val record = previous?.copy(name = clean, address = address, lastConnectedAt = now)
            ?: AddedProjector(name = clean, address = address, addedAt = now, lastConnectedAt = now)
        return copy(
            devices = listOf(record) + devices.filter { it.id != record.id }.take(31),
            selectedId = record.id,
        )
    }

    fun forget(id: String): DeviceCatalog = copy(
        devices = devices.filterNot { it.id == id },
        selectedId = selectedId.takeUnless { it == id },
    )

    /** Stores the device id reported at this address; selects the record only if the id agrees. */
    fun associate(address: String, deviceId: String): DeviceCatalog {
        // With no record at this address, nothing is selected.
        val record = devices.firstOrNull { it.address == address } ?: return copy(selectedId = null)
        val id = ProjectorProtocol.normalizeId(deviceId)
        // A blank normalized id, or one that differs ignoring case from the stored id, clears the
        // selection and leaves every record unchanged.
        if (id.isEmpty() || record.deviceId != null && !record.deviceId.equals(id, ignoreCase = true)) {
            return copy(selectedId = null)
        }
        return copy(
            selectedId = record.id,
            devices = devices.map { if (it.id == record.id) it.copy(deviceId = id) else it },
        )
    }

    companion object {
        /**
         * Accepts six colon-separated hex pairs in either case, such as AA:bb:01:23:45:67.
         */
        fun validAddress(value: String) = Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}").matches(value)
    }
}
