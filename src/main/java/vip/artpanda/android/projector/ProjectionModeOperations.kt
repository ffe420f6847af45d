/*
 * Reads a mode readback for a device record, checks that readback against the network, and
 * switches to a target mode starting from it; both suspend calls take a current check.
 */
package vip.artpanda.android.projector

internal interface ProjectionModeOperations {
    @Throws(ProjectionModeException::class)
    suspend fun read(
        record: WifiDeviceRecord,
        current: () -> Boolean,
    ): ProjectionModeReadback

    fun matchesNetwork(proof: ProjectionModeReadback): Boolean

    @Throws(LanException::class, ProjectionModeException::class)
    suspend fun switch(
        proof: ProjectionModeReadback,
        target: ProjectorProjectionMode,
        current: () -> Boolean,
    ): ProjectionModeReadback
}
