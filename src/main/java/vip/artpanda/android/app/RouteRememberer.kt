package vip.artpanda.android.app

import vip.artpanda.android.projector.WifiDeviceRecord

/** Remembers the route of a Wi-Fi device record. */
internal class RouteRememberer(private val runtime: AccountAppRuntime) :
    suspend (WifiDeviceRecord) -> Unit {
    /**
     * Hands the record to the runtime as given, with no filtering here.
     */
    override suspend fun invoke(record: WifiDeviceRecord) = runtime.rememberRoute(record)
}
