/*
 * Extends ProjectorLan with timed identity probing and runtime-state reads by address.
 */
package vip.artpanda.android.projector

interface ProjectorLanInspection : ProjectorLan {
    suspend fun probeIdentity(address: String, timeoutMs: Long): ProjectorLanIdentity
    suspend fun runtime(address: String): ProjectorNativeState
}
