/*
 * Checks rules that need no network. It covers how FirmwareLanUpload.acknowledge maps a reply body
 * to acceptance or a failure kind, how LegacyFirmwareCatalog.classify turns a served release
 * number or an OEM string into a verdict, and which URLs FirmwarePolicy.packageAddress accepts
 * with and without the origin property. The @After hook clears that property after each test.
 */
package vip.artpanda.android.firmware

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the firmware jobs rest on: upload replies, legacy classification, package addresses. */
class FirmwareRulesTest {
    @After
    fun origin() {
        System.clearProperty("artpanda.firmware")
    }

    /**
     * null means acknowledge returned normally; any thrown exception is cast to
     * FirmwareUpgradeException, so an exception of another type fails with ClassCastException.
     */
    private fun reply(text: String): FirmwareUpgradeFailure? =
        runCatching { FirmwareLanUpload.acknowledge(text.toByteArray()) }
            .exceptionOrNull()?.let { (it as FirmwareUpgradeException).kind }

    @Test
    fun anUploadReplyIsAcceptedOnlyWithoutACodeOrWithCodeZero() {
        // An empty body, an object without code, and a zero code as a number, a string, a float or
        // false are all accepted.
        listOf("", "{}", """{"code":0}""", """{"code":"0"}""", """{"code":0.0}""", """{"code":false}""")
            .forEach { assertEquals(it, null, reply(it)) }
        listOf("""{"code":1}""", """{"code":true}""", """{"code":"-22"}""")
            .forEach { assertEquals(it, FirmwareUpgradeFailure.REJECTED, reply(it)) }
        // Bodies that are not objects, and a null code, are INVALID_REPLY rather than REJECTED.
        listOf("[0]", "ok", """{"code":null}""")
            .forEach { assertEquals(it, FirmwareUpgradeFailure.INVALID_REPLY, reply(it)) }
    }

    /**
     * Only the OEM string and the served number vary; the other fields are fixed.
     */
    private fun snapshot(oem: String, served: Int?) = LegacyFirmwareSnapshot(
        "A1B2C3D4E5F6", "HC15B200", oem, "hc15a", FirmwareContentHash(10, "0".repeat(64)), null, null,
        "", "", "", served, "192.168.1.20",
    )

    @Test
    fun firmwareBelowV500OrANumericOemVersionIsLegacy() {
        val catalog = LegacyFirmwareCatalog("{}")
        // A served number decides when present: 480 is LEGACY and 500 is SUPPORTED. Without one,
        // the OEM string is trimmed and upper-cased (" v512 " becomes V512), an all-digit string
        // is LEGACY as it stands, and "000" gives UNKNOWN with no version.
        assertEquals(FirmwareVersionVerdict(FirmwareGeneration.LEGACY, "V480"), catalog.classify(snapshot("x", 480)))
        assertEquals(FirmwareVersionVerdict(FirmwareGeneration.SUPPORTED, "V500"), catalog.classify(snapshot("x", 500)))
        assertEquals(FirmwareVersionVerdict(FirmwareGeneration.SUPPORTED, "V512"), catalog.classify(snapshot(" v512 ", null)))
        assertEquals(FirmwareVersionVerdict(FirmwareGeneration.LEGACY, "2023101001"), catalog.classify(snapshot("2023101001", null)))
        assertEquals(FirmwareVersionVerdict(FirmwareGeneration.UNKNOWN), catalog.classify(snapshot("000", null)))
    }

    @Test
    fun packagesComeOnlyFromTheFirmwareOriginOverHttps() {
        assertTrue(FirmwarePolicy.packageAddress("https://video.example/firmware/y02/files/a.bin"))
        // Without the property, a loopback HTTPS origin is refused.
        assertFalse(FirmwarePolicy.packageAddress("https://127.0.0.1:8443/firmware/y02/files/a.bin"))
        System.setProperty("artpanda.firmware", "https://127.0.0.1:8443/firmware/y02/stable/")
        assertTrue(FirmwarePolicy.packageAddress("https://127.0.0.1:8443/firmware/y02/files/a.bin"))
        // Each URL differs from the accepted one in a single part: scheme, port, a .. segment,
        // user info or fragment.
        listOf(
            "http://127.0.0.1:8443/firmware/y02/files/a.bin",
            "https://127.0.0.1:9443/firmware/y02/files/a.bin",
            "https://127.0.0.1:8443/firmware/y02/../y03/a.bin",
            "https://user@127.0.0.1:8443/firmware/y02/files/a.bin",
            "https://127.0.0.1:8443/firmware/y02/files/a.bin#x",
        ).forEach { assertFalse(it, FirmwarePolicy.packageAddress(it)) }
    }
}
