/*
 * Message kinds, serialized as lowercase "text" or "image".
 */
package vip.artpanda.android.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SupportMessageType {
    @SerialName("text") TEXT,
    @SerialName("image") IMAGE
}
