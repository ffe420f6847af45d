/*
 * Describes one firmware layout, with the check flag read from a snake_case JSON key.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareLayout(
  val id: String,
  val protocol: String,
  @SerialName("client_layout_check_required") val clientLayoutCheckRequired: Boolean,
)
