/*
 * Serializable projector record with name, address, optional device id, and added and
 * last-connected timestamps.
 */
package vip.artpanda.android.projector

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The id defaults to a fresh random UUID string when not given or absent from decoded data.
 */
@Serializable
data class AddedProjector(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String,
    val deviceId: String? = null,
    val addedAt: Long,
    val lastConnectedAt: Long,
)
