/*
 * Extends ProjectorLan with reading and setting the projection mode of a projector at an address.
 */
package vip.artpanda.android.projector

interface ProjectorProjectionModeLan : ProjectorLan {
    suspend fun projectionMode(address: String): ProjectionModeSnapshot
    suspend fun setProjectionMode(address: String, mode: ProjectorProjectionMode): ProjectionModeAcknowledgement
}
