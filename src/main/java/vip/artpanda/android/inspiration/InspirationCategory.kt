/*
 * Serializable category record; the payload keys group_id and sort_order map to the camelCase
 * properties.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspirationCategory(
    val id: String,
    @SerialName("group_id") val groupId: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int
)
