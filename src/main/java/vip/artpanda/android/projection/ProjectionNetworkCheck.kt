/*
 * Single-method suspend contract that checks the network for a projector target and returns a
 * proof.
 */
package vip.artpanda.android.projection

fun interface ProjectionNetworkCheck {
    suspend fun verify(target: ProjectionDeviceTarget): ProjectionNetworkProof
}
