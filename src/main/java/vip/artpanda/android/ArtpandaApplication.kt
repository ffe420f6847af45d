/*
 * Holds the app's shared services as lazy properties on the Application object, so each one is
 * built at most once, on first access, and then reused for the life of the process. Stores for
 * devices, Wi-Fi, hotspots, firmware and the selected projector keep their files under the
 * no-backup directory, each at its own path. One hotspot route owner supplies the current hotspot
 * network to the LAN socket factories, Wi-Fi candidates and projection Wi-Fi. The firmware
 * session's blocksDeviceWrites flag is read through lambdas by the BLE lease and by two of the LAN
 * clients, so their writes are gated by it.
 */
package vip.artpanda.android

import android.app.Application
import android.net.Network
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import vip.artpanda.android.auth.AccountHttpTransport
import vip.artpanda.android.auth.AndroidAccountNetworkState
import vip.artpanda.android.auth.AuthApi
import vip.artpanda.android.auth.EncryptedSessionStore
import vip.artpanda.android.auth.GoogleSignIn
import vip.artpanda.android.auth.SessionRepository
import vip.artpanda.android.firmware.FirmwareHttpTransfer
import vip.artpanda.android.firmware.FirmwareLanUpload
import vip.artpanda.android.firmware.FirmwareUpgradeSession
import vip.artpanda.android.inspiration.InspirationArtworkImages
import vip.artpanda.android.inspiration.InspirationImageCache
import vip.artpanda.android.profile.ApplicationSettings
import vip.artpanda.android.profile.ProfileImages
import vip.artpanda.android.profile.ProfileLocalStore
import vip.artpanda.android.projection.AndroidProjectionWifi
import vip.artpanda.android.projection.ProjectionLanHttpClient
import vip.artpanda.android.projector.AndroidBluetoothTransport
import vip.artpanda.android.projector.AndroidHotspotPlatform
import vip.artpanda.android.projector.AndroidLanSockets
import vip.artpanda.android.projector.AndroidPhoneWifiPlatform
import vip.artpanda.android.projector.AndroidWifiCandidates
import vip.artpanda.android.projector.BleOperationLease
import vip.artpanda.android.projector.DeviceCatalogStore
import vip.artpanda.android.projector.HotspotHistoryStore
import vip.artpanda.android.projector.HotspotResourceOwner
import vip.artpanda.android.projector.PowerDiagnostics
import vip.artpanda.android.projector.ProjectorLanClient
import vip.artpanda.android.projector.ProjectorLanHttpTransport
import vip.artpanda.android.projector.SelectedProjectorStore
import vip.artpanda.android.projector.WifiCheckpointStore
import vip.artpanda.android.projector.WifiDeviceStore
import vip.artpanda.android.projector.WifiRemovalStore
import vip.artpanda.android.projector.WifiScanCapabilityStore

/** App-wide container of lazily created services; public image transfer runs in an app-process scope. */
class ArtpandaApplication : Application() {
    /**
     * SupervisorJob stops one failed image job from cancelling its siblings, and the IO dispatcher
     * suits blocking transfers; nothing shown ever cancels this scope.
     */
    private val publicImagesScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val inspirationImages: InspirationImageCache by lazy { InspirationImageCache(publicImagesScope) }
    /**
     * Shares the same scope and the cache from inspirationImages, so reading this property first
     * also creates that cache.
     */
    val inspirationArtwork: InspirationArtworkImages by lazy { InspirationArtworkImages(publicImagesScope, inspirationImages) }
    /**
     * The system property is read only once, when api is first accessed, so setting it afterwards
     * has no effect on this instance.
     */
    val api: AuthApi by lazy {
        // The setting artpanda.api points runs at a stand-in; the default is the production origin.
        AuthApi(System.getProperty("artpanda.api", "https://api.projector-app.example/api/v1/"), transport=AccountHttpTransport.create(networkContext=AndroidAccountNetworkState(this)::current))
    }
    /**
     * Touching repository forces api to be built as well.
     */
    val repository: SessionRepository by lazy { SessionRepository(api, EncryptedSessionStore(this)) }
    internal val google: GoogleSignIn by lazy { GoogleSignIn() }
    val settings: ApplicationSettings by lazy { ApplicationSettings(this) }
    val profileLocal: ProfileLocalStore by lazy { ProfileLocalStore(this) }
    val images: ProfileImages by lazy { ProfileImages(contentResolver) }
    val bluetooth: AndroidBluetoothTransport by lazy {
        // The write block is registered inside this initializer, so it takes effect only once
        // bluetooth is first read. The lambda reads firmwareSession each time it is checked, which
        // creates the session then if needed.
        BleOperationLease.shared.blockWritesWhen { firmwareSession.blocksDeviceWrites }
        AndroidBluetoothTransport(this)
    }
    /**
     * Files under noBackupFilesDir are left out of Android's automatic backup.
     */
    internal val deviceCatalog: DeviceCatalogStore by lazy { DeviceCatalogStore(File(noBackupFilesDir, "devices")) }
    val wifiScanCapabilities: WifiScanCapabilityStore by lazy { WifiScanCapabilityStore(File(noBackupFilesDir, "wifi-capabilities")) }
    val wifiTransactions: WifiCheckpointStore by lazy { WifiCheckpointStore(File(noBackupFilesDir, "wifi-transactions")) }
    internal val phoneWifi: AndroidPhoneWifiPlatform by lazy { AndroidPhoneWifiPlatform(this) }
    /**
     * Built eagerly with the Application, so every platform and socket factory below shares this
     * one owner, including those made by the new functions.
     */
    private val hotspotRoutes = HotspotResourceOwner<Network>()
    internal val hotspotHistory: HotspotHistoryStore by lazy { HotspotHistoryStore(File(noBackupFilesDir, "hotspots/names.json")) }
    val wifiDevices: WifiDeviceStore by lazy { WifiDeviceStore(File(noBackupFilesDir, "wifi-devices")) }
    internal val wifiRemovalTickets: WifiRemovalStore by lazy { WifiRemovalStore(File(noBackupFilesDir, "wifi-removal")) }
    val selectedProjector: SelectedProjectorStore by lazy { SelectedProjectorStore(File(noBackupFilesDir, "selected-projector")) }
    internal val wifiCandidates: AndroidWifiCandidates by lazy {
        // The lambda reads the current route on each call, so later route changes are seen.
        AndroidWifiCandidates(this, preferred={ hotspotRoutes.current() })
    }
    val firmwareSession: FirmwareUpgradeSession by lazy {
        FirmwareUpgradeSession(File(noBackupFilesDir, "FirmwareUpgrade"))
    }
    val firmwareHttp: FirmwareHttpTransfer by lazy { FirmwareHttpTransfer() }
    val projectorReads: ProjectorLanHttpTransport by lazy {
        // Each route lookup goes through the lambda at call time rather than capturing a network
        // when the transport is built.
        ProjectorLanHttpTransport(AndroidLanSockets(this) { hotspotRoutes.current() }::forAddress)
    }
    /**
     * Writes through this client consult writesBlocked; projectionLan below passes no such
     * argument.
     */
    internal val projectorLan: ProjectorLanClient by lazy { ProjectorLanClient(projectorReads, writesBlocked={ firmwareSession.blocksDeviceWrites }) }
    val projectionWifi: AndroidProjectionWifi by lazy { AndroidProjectionWifi(this, { hotspotRoutes.current() }) }
    /**
     * This client and projectionModeLan each build their own transport, but both draw sockets from
     * the same projectionWifi.
     */
    internal val projectionLan: ProjectorLanClient by lazy { ProjectorLanClient(ProjectorLanHttpTransport(projectionWifi::sockets)) }
    internal val projectionModeLan: ProjectorLanClient by lazy { ProjectorLanClient(ProjectorLanHttpTransport(projectionWifi::sockets), writesBlocked={ firmwareSession.blocksDeviceWrites }) }
    /**
     * Only debug builds route PowerDiagnostics messages to logcat; in other builds the logger is
     * left as it was.
     */
    override fun onCreate() { super.onCreate(); if (BuildConfig.DEBUG) PowerDiagnostics.logger = { Log.i("ProjectorPowerTrace", it) } }

    /**
     * Unlike the lazy properties, each call returns a new object, though every one shares
     * hotspotRoutes.
     */
    internal fun newHotspotPlatform(): AndroidHotspotPlatform = AndroidHotspotPlatform(this, hotspotRoutes)
    internal fun newFirmwareUpload(): FirmwareLanUpload = FirmwareLanUpload(AndroidLanSockets(this) { hotspotRoutes.current() }::forAddress)
    fun newProjectionLan(): ProjectionLanHttpClient = ProjectionLanHttpClient(AndroidLanSockets(this) { hotspotRoutes.current() }::forAddress)
}
