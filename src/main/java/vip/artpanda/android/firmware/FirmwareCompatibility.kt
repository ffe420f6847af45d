/*
 * Serializable record of the products, models and prior versions a firmware package supports; the
 * chips list may be absent and then stays null.
 */
package vip.artpanda.android.firmware

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirmwareCompatibility(
    val products: List<String>, val models: List<String>,
    @SerialName("wildcards_allowed") val wildcardsAllowed: Boolean,
    @SerialName("from_versions") val fromVersions: List<String>,
    val chips: List<String>? = null,
)
