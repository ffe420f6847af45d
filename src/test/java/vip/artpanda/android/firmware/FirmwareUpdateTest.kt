/*
 * Tests the Wi-Fi upgrade path without a projector. A fixed V480 FirmwareDevice is checked against
 * one of two firmware servers, one started with the test key and one without, and origin chooses
 * the server for each test. The tests cover the engine's phases up to a signature refusal,
 * validation with and without the key, version matching in FirmwareUpdateService, and refusals
 * when a download or manifest departs from the expected hash, size or origin.
 */
package vip.artpanda.android.firmware

import java.io.File
import java.security.KeyPair
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import vip.artpanda.android.StandIn
import vip.artpanda.android.projector.ProjectorLanIdentity

/** The Wi-Fi upgrade path against stubs/firmware-server: manifest, download and package checks. */
class FirmwareUpdateTest {
    /**
     * An online, ready device whose release number 480 matches its V480 version string.
     */
    private val device = FirmwareDevice(
        FirmwareVersion(ProjectorLanIdentity("HC15B200", "YM-D4E5F6", "A1B2C3D4E5F6"), "V480", 480, null),
        "192.168.1.20", "hc15a", "hc15-nor-60000-40000", networkOnline = true, ready = true,
    )

    /**
     * The cast throws ClassCastException unless the check reports Available.
     */
    private fun available(transfer: FirmwareHttpTransfer = FirmwareHttpTransfer()): FirmwareRelease =
        (runBlocking { FirmwareUpdateService(transfer).check(device) } as FirmwareAvailability.Available).release

    @Test
    fun anUpdateIsFoundDownloadedAndItsSignatureRefusedWithTheCodesKey() {
        origin(unsigned)
        val phases = mutableListOf<FirmwareUpgradePhase>()
        val transfer = FirmwareHttpTransfer()
        val service = FirmwareUpdateService(transfer)
        runBlocking {
            // The unsigned run keeps its session in its own subfolder.
            FirmwareUpgradeEngine(FirmwareUpgradeSession(File(folder, "unsigned"))).install(
                device, available(transfer), "account", UUID.randomUUID(),
                FirmwareUpgradeEngine.Effects(
                    { device }, service::check, transfer::download,
                    { bytes, release, current -> FirmwarePackageValidator().validate(bytes, release, current) },
                    { _, _, _ -> error("an unsigned package must not be sent") },
                    { phases += it },
                ),
            )
        }
        assertEquals(FirmwareUpgradePhase.Checking, phases.first())
        assertTrue(phases.any { it is FirmwareUpgradePhase.Downloading && it.progress == 1.0 })
        assertEquals(FirmwareUpgradePhase.Failed(FirmwarePackageFailure.SIGNATURE.description), phases.last())
    }

    @Test
    fun aPackageSignedWithTheKeyGivenToTheValidatorIsAccepted() {
        origin(signed)
        val release = available()
        val bytes = runBlocking { FirmwareHttpTransfer().download(release) {} }
        // Returns normally with the key, while the validator without a key throws SIGNATURE on the
        // same bytes.
        FirmwarePackageValidator(key.public).validate(bytes, release, device)
        val refused = runCatching { FirmwarePackageValidator().validate(bytes, release, device) }.exceptionOrNull()
        assertEquals(FirmwarePackageFailure.SIGNATURE, (refused as FirmwarePackageException).kind)
    }

    @Test
    fun noUpdateIsOfferedToADeviceOnTheLatestOrAnUnlistedVersion() {
        origin(signed)
        // The same device at V520 is Current, and at V470, a version the server does not list, the
        // check throws INCOMPATIBLE_VERSION.
        val latest = device.copy(firmware = device.firmware.copy(version = "V520", releaseNumber = 520))
        assertEquals(FirmwareAvailability.Current("V520"), runBlocking { FirmwareUpdateService(FirmwareHttpTransfer()).check(latest) })
        val unlisted = device.copy(firmware = device.firmware.copy(version = "V470", releaseNumber = 470))
        val error = runCatching { runBlocking { FirmwareUpdateService(FirmwareHttpTransfer()).check(unlisted) } }.exceptionOrNull()
        assertEquals(FirmwareError.INCOMPATIBLE_VERSION, (error as FirmwareException).kind)
    }

    @Test
    fun aDownloadThatDoesNotMatchTheManifestIsRefused() {
        origin(signed)
        val release = available()
        fun refusal(packageInfo: FirmwarePackage) = runCatching {
            runBlocking { FirmwareHttpTransfer().download(release.copy(packageInfo = packageInfo)) {} }
        }.exceptionOrNull()
        // Each copy changes one field of the package: a zero hash gives CHECKSUM, a size one byte
        // short gives SIZE, and another loopback host gives INVALID_MANIFEST.
        val wrongHash = release.packageInfo.copy(sha256 = "0".repeat(64))
        assertEquals(FirmwarePackageFailure.CHECKSUM, (refusal(wrongHash) as FirmwarePackageException).kind)
        val shorter = release.packageInfo.copy(size = release.packageInfo.size - 1)
        assertEquals(FirmwarePackageFailure.SIZE, (refusal(shorter) as FirmwarePackageException).kind)
        val elsewhere = release.packageInfo.copy(url = "https://127.0.0.2:${signed.port}/firmware/y02/files/x.bin")
        assertEquals(FirmwareError.INVALID_MANIFEST, (refusal(elsewhere) as FirmwareException).kind)
    }

    @Test
    fun aManifestFromAnotherOriginIsRefused() {
        origin(signed)
        // Serves the real manifest but reports its URL on a different loopback host, so only the
        // claimed origin differs.
        val moved = object : FirmwareManifestTransport {
            override suspend fun read(relativePath: String) =
                FirmwareHttpTransfer().read(relativePath).let { it.copy(url = it.url.replace("127.0.0.1", "127.0.0.2")) }
        }
        val error = runCatching { runBlocking { FirmwareUpdateService(moved).check(device) } }.exceptionOrNull()
        assertEquals(FirmwareError.INVALID_MANIFEST, (error as FirmwareException).kind)
    }

    private fun origin(server: StandIn) {
        System.setProperty("artpanda.firmware", server.url("/firmware/y02/stable/").replace("http:", "https:"))
    }

    companion object {
        private lateinit var key: KeyPair
        private lateinit var folder: File
        private lateinit var unsigned: StandIn
        private lateinit var signed: StandIn

        @BeforeClass @JvmStatic
        fun start() {
            folder = kotlin.io.path.createTempDirectory("firmware").toFile()
            val (pair, pem) = testKey(folder)
            key = pair
            unsigned = StandIn("firmware-server")
            signed = StandIn("firmware-server", "--key", pem.path)
            // Each server's "cert " line gives a certificate path, and each path is passed to
            // StandIn.trust.
            listOf(unsigned, signed).forEach { StandIn.trust(File(it.await("cert ").substringAfter("cert "))) }
        }

        @AfterClass @JvmStatic
        fun stop() {
            unsigned.close(); signed.close()
            System.clearProperty("artpanda.firmware")
        }
    }
}
