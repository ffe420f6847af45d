/*
 * Validates the chosen network and password at construction and keeps the password only until
 * close. After close, query throws INVALID_WIFI, so parameters must be built before closing.
 */
package vip.artpanda.android.projector

/** Holds the selected Wi-Fi credential until the submission is closed. */
class LanWifiSubmission @Throws(LanException::class) constructor(
    val address: String,
    val network: DeviceWifiNetwork,
    password: String
) : AutoCloseable {
    /**
     * An open network stores an empty string, so the given password is ignored.
     */
    private var credential: String? = password
        .takeIf { network.encrypted } ?: ""

    init {
        if (
            !ProjectorLanAddress.valid(address) ||
            !network.provisionable ||
            network.ssid.toByteArray().size !in 1..32 ||
            LanJson.hasControl(network.ssid) ||
            network.encrypted && !ProjectorProtocol.validWifiPassword(password)
        ) throw LanException(LanError.INVALID_WIFI)
    }

    /** Builds the request parameters; fails once the submission has been closed. */
    @Throws(LanException::class)
    internal fun query(): List<Pair<String, String>> {
        val password = credential ?: throw LanException(LanError.INVALID_WIFI)
        return listOf(
            "index" to network.index.toString(),
            "ssid" to network.ssid,
            "bssid" to network.bssid,
            "password" to password,
            "encryption_type" to network.encryptionType,
            "freq" to (network.frequency ?: "")
        )
    }

    override fun close() { credential = null }
    override fun toString(): String = "LanWifiSubmission(redacted)"
}
