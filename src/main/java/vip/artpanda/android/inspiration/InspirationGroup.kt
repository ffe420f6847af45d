/*
 * Serializable group of categories, where the serialized sort_order maps to sortOrder and the
 * other fields keep their names.
 */
package vip.artpanda.android.inspiration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspirationGroup(
    val id: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
    val children: List<InspirationCategory>
)
