/*
 * Declares the suspending Bluetooth LE calls that read or change a projector's power state and
 * read its device information.
 */
package vip.artpanda.android.projector

interface PowerControlBleOperations {
    /**
     * The final PowerSnapshot is returned, while onUpdate can receive snapshots during the call.
     */
    suspend fun power(
        link: ProjectorLink,
        query: Boolean,
        isCurrent: suspend () -> Boolean,
        onUpdate: (PowerSnapshot) -> Unit
    ): PowerSnapshot
    suspend fun identity(link: ProjectorLink, isCurrent: suspend () -> Boolean): DeviceInfo
}
