/*
 * Runs the firmware jobs end to end against a projector StandIn, started per test at a chosen
 * version, and a firmware server, started per class, that signs with the key testKey writes. Every
 * LAN read goes through lan, which sends any projector address to a loopback HTTP request. Every
 * upload socket comes from sockets, which connects to the projector port whatever endpoint is
 * asked for. The Wi-Fi test feeds readDevice into FirmwareUpgradeEngine, while the hotspot tests
 * build a FirmwareHotspotController through controller. origin must run before any
 * FirmwareHttpTransfer call, because the firmware origin comes from that system property.
 */
package vip.artpanda.android.firmware

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.security.KeyPair
import java.util.UUID
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import vip.artpanda.android.StandIn
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projection.ProjectionWifiSubnet
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

/**
 * The jobs that reach the projector, against stubs/projector (the device, on the router address
 * 192.168.1.20) and stubs/firmware-server (manifest and package): the Wi-Fi path through
 * FirmwareUpgradeEngine, the hotspot/legacy path through FirmwareHotspotController. The BLE reads
 * answer with what the projector reports; every LAN read and the upload go to the projector stand-in.
 */
class FirmwareProjectorTest {
    /**
     * Controllers launch on Default, so await blocks the test thread with runBlocking instead of
     * driving a looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Shared by controller, readDevice and the legacy read-back; its deviceId is the id passed to
     * every version read.
     */
    private val target = FirmwareHotspotTarget("A1B2C3D4E5F6", "YM-D4E5F6", "YM-D4E5F6", connectionKey = "live")
    /**
     * One subnet with a 24-bit prefix, which puts the phone on the same network as the projector's
     * router address.
     */
    private val home = ProjectionWifiSnapshot("home", listOf(ProjectionWifiSubnet("192.168.1.5", 24)))
    /**
     * Records the modern flag from each versionChecked callback; the legacy test expects exactly
     * one false.
     */
    private val checked = mutableListOf<Boolean>()

    @After
    fun stop() = scope.cancel()

    private fun controller(projector: StandIn, validator: FirmwarePackageValidator): FirmwareHotspotController {
        // The origin has to be set before catalogFor reads the manifest and downloads the release.
        origin()
        // Built from this projector's index page and the server's latest release, so the profile's
        // index size and digest match the running device.
        val catalog = LegacyFirmwareCatalog(catalogFor(projector), validator)
        val reader = LegacyFirmwareReader(lan(projector.port), catalog)
        // Positional effects: device info, network, Wi-Fi snapshot, an empty flow and a true
        // answer are fixed; address resolution always yields the router address; version reads and
        // full reads go through reader, the third read at a separate gateway address; manifest and
        // download use a new FirmwareHttpTransfer; upload uses uploadVerified over sockets.
        val effects = FirmwareHotspotController.Effects(
            { id -> DeviceInfo("192.168.1.20", id) },
            { FirmwareDeviceNetwork.Router("192.168.1.20", "Home") },
            { home }, flowOf(), { true },
            { _, _, _ -> "192.168.1.20" },
            { endpoint, id -> reader.readVersion(endpoint.address, id) },
            { endpoint, id -> reader.read(endpoint.address, id) },
            { reader.readVersion("192.168.68.1", it.deviceId) },
            { null }, {}, {},
            { FirmwareHttpTransfer().read("manifest.json").bytes.let(catalog::target) },
            { release, _, report -> FirmwareHttpTransfer().download(release, report) },
            {}, {},
            { bytes, endpoint, report -> FirmwareLanUpload { sockets(projector.port) }.uploadVerified(bytes, endpoint.address, report) },
            versionChecked = { _, modern -> checked += modern },
        )
        // present and target run before controller returns, so the version probe is already under
        // way when a test starts awaiting.
        return FirmwareHotspotController(scope, { true }, { target.deviceId }, FirmwareUpgradeSession(folder), catalog, effects).apply {
            present(true)
            target(target, available = true)
        }
    }

    /**
     * first returns at once if the current state already matches; otherwise withTimeout throws
     * after 30 000 ms.
     */
    private fun FirmwareHotspotController.await(done: (FirmwareHotspotState) -> Boolean) =
        runBlocking { withTimeout(30_000) { state.first(done) } }

    /** The reads FirmwareDeviceReader makes on the device's route, decoded by the firmware code. */
    private fun readDevice(port: Int): FirmwareDevice {
        // Each read allows up to 3 * 1024 * 1024 = 3 145 728 bytes.
        fun get(path: String) = runBlocking { lan(port).read("192.168.1.20", path, 3 * 1024 * 1024) }
        val settings = get("/setting_get")
        // /setting_get is read twice: once for the version decode and again as a later argument to
        // FirmwareDevice.decode.
        val version = FirmwareVersion.decode(settings, get("/"), target.deviceId)
        return FirmwareDevice.decode(settings, get("/device_info"), get("/setting_get"), version, "192.168.1.20")
    }

    @Test
    fun aModernDeviceOnWifiIsReadUpgradedAndReadBackAtTheNewVersion() {
        projector("V500").use { projector ->
            URL("http://127.0.0.1:${projector.port}/wifi_submit?ssid=Artpanda-Home&password=artpanda123").readBytes()
            val device = readDevice(projector.port)
            assertEquals("V500", device.firmware.version)
            assertTrue(device.networkOnline && device.ready)
            // readDevice uses only lan, so the origin is needed only from here on, for the check
            // and the download.
            origin()
            val transfer = FirmwareHttpTransfer()
            // The cast throws ClassCastException unless the check offers a release.
            val release = (runBlocking { FirmwareUpdateService(transfer).check(device) } as FirmwareAvailability.Available).release
            val phases = mutableListOf<FirmwareUpgradePhase>()
            runBlocking {
                // The engine re-reads the device through readDevice, validates with the class key
                // and uploads through sockets to the projector port, with a 100 ms pause.
                FirmwareUpgradeEngine(FirmwareUpgradeSession(folder)).install(
                    device, release, "account", UUID.randomUUID(),
                    FirmwareUpgradeEngine.Effects(
                        { readDevice(projector.port) }, FirmwareUpdateService(transfer)::check, transfer::download,
                        FirmwarePackageValidator(key.public)::validate,
                        FirmwareLanUpload { sockets(projector.port) }::upload,
                        { phases += it }, pause = { delay(100) },
                    ),
                )
            }
            // Upload progress must reach exactly 1.0, and the last recorded phase must be
            // Completed naming V520.
            assertTrue(phases.any { it is FirmwareUpgradePhase.Uploading && it.progress == 1.0 })
            assertEquals(FirmwareUpgradePhase.Completed("V520"), phases.last())
        }
    }

    @Test
    fun theVersionOfALegacyDeviceIsReadOverItsRouterNetwork() {
        projector("V480").use { projector ->
            val state = controller(projector, FirmwarePackageValidator(key.public))
                .await { it.reportedVersion != null || it.versionMessage != null }
            assertEquals("V480", state.reportedVersion)
            assertTrue(state.legacyRequired)
            // versionChecked fired exactly once, with modern false for V480.
            assertEquals(listOf(false), checked)
        }
    }

    @Test
    fun anUpgradeSignedWithTheKeyGivenToTheValidatorIsSentToTheProjector() {
        projector("V480").use { projector ->
            val controller = controller(projector, FirmwarePackageValidator(key.public))
            controller.await { it.reportedVersion != null }
            // Submitted shows once the body is sent; the run ends with the projector's reply.
            runBlocking { controller.start()!!.join() }
            assertEquals(FirmwareUpgradePhase.Submitted, controller.state.value.phase)
            // Reads the version again with an empty catalog; after the upload the verdict is
            // SUPPORTED at V520.
            val now = runBlocking { LegacyFirmwareReader(lan(projector.port), LegacyFirmwareCatalog("{}")).readVersion("192.168.1.20", target.deviceId) }
            assertEquals(FirmwareVersionVerdict(FirmwareGeneration.SUPPORTED, "V520"), now)
        }
    }

    @Test
    fun anUpgradeTheCodesKeyDoesNotSignIsRefusedBeforeAnythingIsSent() {
        projector("V480").use { projector ->
            val controller = controller(projector, FirmwarePackageValidator())
            controller.await { it.reportedVersion != null }
            controller.start()
            // A phase that is neither busy nor Idle means the run has ended.
            val state = controller.await { !it.phase.busy && it.phase != FirmwareUpgradePhase.Idle }
            assertEquals(FirmwareUpgradePhase.Failed(FirmwarePackageFailure.SIGNATURE.description), state.phase)
            // setting_get still shows V480, so nothing reached the projector.
            assertTrue(String(URL("http://127.0.0.1:${projector.port}/setting_get").readBytes()).contains("\"V480\""))
        }
    }

    /** The catalog the app would ship for this device and the stand-in's release. */
    private fun catalogFor(projector: StandIn): String {
        val index = URL("http://127.0.0.1:${projector.port}/index.html").readBytes()
        val manifest = runBlocking { FirmwareHttpTransfer().read("manifest.json") }
        // latest!! throws if the manifest lists no latest release.
        val release = FirmwarePolicy.json.decodeFromString(FirmwareManifest.serializer(), String(manifest.bytes)).latest!!
        val bytes = runBlocking { FirmwareHttpTransfer().download(release) {} }
        // Little-endian 16-bit length from two bytes: for example, 0x2C and 0x01 give 0x2C or
        // (0x01 shl 8) = 300.
        val length = (bytes[328].toInt() and 0xFF) or ((bytes[329].toInt() and 0xFF) shl 8)
        // The approval is that many ASCII bytes starting at a fixed offset, parsed as JSON; its
        // "h" field becomes canonicalSha256.
        val approval = FirmwarePolicy.json.parseToJsonElement(String(bytes, 336, length, Charsets.US_ASCII)).jsonObject
        // Ties the release's hash, size and version and the V480 profile's index size and digest
        // to what was actually served.
        return """{"releases":[{"sha256":"${release.packageInfo.sha256}","version":"${release.reportedVersion}",
            "bytes":${bytes.size},"filename":"HCFOTA-${release.reportedVersion}.bin",
            "canonicalSha256":"${approval["h"]!!.jsonPrimitive.content}","layouts":["hc15-nor-60000-40000"],
            "chips":["hc15a"],"branch":"intl","nativeBootDecodersOfflineValidated":true,"artifacts":{}}],
            "versionedProfiles":[],
            "profiles":[{"product":"HC15B200","oemVersion":"V480","chips":["hc15a"],"indexBytes":${index.size},
            "indexSha256":"${FirmwarePackageValidator.digest(index)}","version":"V480","id":"factory-v480",
            "branch":"intl","coveredPossibleLayouts":["hc15-nor-60000-40000"],"indexBoundTailBytes":0}]}"""
    }

    /** LAN reads of any projector address, answered by the projector stand-in. */
    private fun lan(port: Int) = FirmwareContentTransport { _, path, maximum ->
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        // Any non-2xx status throws LanException carrying HTTP_STATUS and the code.
        if (connection.responseCode !in 200..299) throw LanException(LanError.HTTP_STATUS, connection.responseCode)
        // Reading up to maximum + 1 bytes lets a caller tell an oversized body from one exactly at
        // the limit.
        connection.inputStream.use { it.readNBytes(maximum + 1) }
    }

    /** Sockets to any projector address, connected to the projector stand-in. */
    private fun sockets(port: Int) = object : SocketFactory() {
        override fun createSocket() = object : Socket() {
            // Ignores the requested endpoint and keeps only the timeout, connecting to the
            // loopback address at the projector port.
            override fun connect(endpoint: SocketAddress, timeout: Int) =
                super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout)
        }
        // The tests pass only if FirmwareLanUpload creates unconnected sockets and connects them
        // itself, because every connecting overload throws.
        override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = throw UnsupportedOperationException()
    }

    private fun origin() {
        // Always the signed server, since this class starts only that one.
        System.setProperty("artpanda.firmware", signed.url("/firmware/y02/stable/").replace("http:", "https:"))
    }

    /**
     * Each test starts its own projector at the given version and closes it through use.
     */
    private fun projector(version: String) = StandIn("projector", "--version", version)

    companion object {
        private lateinit var key: KeyPair
        private lateinit var folder: File
        private lateinit var signed: StandIn

        @BeforeClass @JvmStatic
        fun start() {
            // The temp folder holds the key files and the upgrade sessions.
            folder = kotlin.io.path.createTempDirectory("firmware-hotspot").toFile()
            val (pair, pem) = testKey(folder)
            key = pair
            // The signed server gets the PEM path from testKey and two --from versions, V480 and
            // V500, which the tests start from.
            signed = StandIn("firmware-server", "--key", pem.path, "--from", "V480", "--from", "V500")
            // await returns the "cert " line, whose remainder is the certificate path.
            StandIn.trust(File(signed.await("cert ").substringAfter("cert ")))
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            signed.close()
            // Clears the origin so it does not carry into other test classes.
            System.clearProperty("artpanda.firmware")
        }
    }
}
