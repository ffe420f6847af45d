package vip.artpanda.android.projector

import kotlinx.coroutines.flow.MutableStateFlow
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthUiState

/** DeviceViewModel as AccountAppRuntime builds it from the application's services. */
internal fun ArtpandaApplication.deviceModel(session: AccountSession) = DeviceViewModel(
    session, MutableStateFlow(AuthUiState(session = session)), bluetooth, deviceCatalog,
    wifiScanCapabilities, wifiTransactions, projectorLan, phoneWifi, newHotspotPlatform(),
    hotspotHistory, wifiDevices, wifiCandidates::current, selectedProjector,
    externalWritesBlocked = { firmwareSession.blocksDeviceWrites }, projectionModeLan = projectionModeLan,
    projectionModeNetwork = { checkNotNull(projectionWifi.current()) }, wifiRemovalTickets = wifiRemovalTickets,
)
