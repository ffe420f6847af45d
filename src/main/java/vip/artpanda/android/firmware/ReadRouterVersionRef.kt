/*
 * Asks the runtime for a firmware version verdict for a device id at the given endpoint.
 */
package vip.artpanda.android.firmware

private class ReadRouterVersionRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(
        endpoint: FirmwareEndpoint,
        id: String,
    ): FirmwareVersionVerdict = runtime.readRouterVersion(endpoint = endpoint, id = id)
}
