/*
 * Holds the Wi-Fi credential form and derives its checks. Errors show only after editing or when a
 * recovery message is set, while validity skips that gate but requires leaving the network list.
 */
package vip.artpanda.android.projector

data class WifiEntryState(
    val step: WifiEntryStep = WifiEntryStep.NETWORKS,
    val ssid: String = "",
    val password: String = "",
    val security: Int = 2,
    /** Suppresses the 5 GHz warning when set. */
    val bandVerified: Boolean = false,
    val edited: Boolean = false,
    val recoveryMessage: String? = null,
    val selectionError: String? = null,
) {
    /**
     * A recovery message wins over the form check, so an unedited form yields null even if
     * formError would report a problem.
     */
    fun error(supportsR4: Boolean): String? = recoveryMessage ?: if (edited) {
        WifiOnboardingPolicy.formError(ssid, password, security, supportsR4)
    } else null

    fun valid(supportsR4: Boolean): Boolean = step != WifiEntryStep.NETWORKS
        && WifiOnboardingPolicy.formError(ssid, password, security, supportsR4) == null

    val warn5Ghz: Boolean get() = !bandVerified && ProjectorProtocol.isObviously5Ghz(ssid)

    // Keeps the SSID and password out of logs.
    override fun toString(): String = "WifiEntryState(step=$step, security=$security)"
}
