package vip.artpanda.android.projector

/** Device address and network of a Wi-Fi forget request. */
class LanForgetRequest(
    val address: String,
    val network: WifiRemovalNetwork,
) {
    /**
     * An invalid address fails construction; toString omits both fields.
     */
    init {
        if (!ProjectorLanAddress.valid(address)) throw LanException(LanError.INVALID_ADDRESS)
    }

    override fun toString() = "LanForgetRequest"
}
