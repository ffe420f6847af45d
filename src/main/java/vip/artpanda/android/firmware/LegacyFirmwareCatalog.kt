/*
 * Parses a JSON catalog once, at construction, into release entries, versioned profiles and
 * factory profiles, and checks devices and packages against them. A device snapshot is matched
 * against profiles to get a version and generation. An update runs target, then verifyDownload,
 * then admit: each call uses the previous call's result, and each looks up the same release entry
 * by package hash. installed later confirms the device now matches that release's artifacts. The
 * JsonObject helpers at the end turn missing or mistyped keys into empty values instead of
 * exceptions.
 */
package vip.artpanda.android.firmware

import java.net.URI
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class LegacyFirmwareCatalog(
    json: String,
    private val packageValidator: FirmwarePackageValidator = FirmwarePackageValidator()
) {
    /**
     * Missing arrays become empty lists through items, but a non-object element inside one makes
     * jsonObject throw while the catalog is being built.
     */
    private val root = FirmwarePolicy.json.parseToJsonElement(json).jsonObject
    private val releases = root.items("releases").map(JsonElement::jsonObject)
    private val versioned = root.items("versionedProfiles").map(JsonElement::jsonObject)
    private val factory = root.items("profiles").map(JsonElement::jsonObject)

    // Exactly one release entry must carry the given package hash.
    internal fun release(hash: String): JsonObject = releases.singleOrNull {
        // The hash compares case-insensitively; with no match, or with two or more, singleOrNull
        // yields null and hotspotFailure throws.
        it.text("sha256").equals(hash, ignoreCase = true)
    } ?: hotspotFailure("最新固件尚未提供旧设备兼容资料，请稍后再试。")

    /**
     * Release entries are searched before versioned profiles, so a release wins when both describe
     * the same index.html.
     */
    internal fun content(index: FirmwareContentHash): JsonObject? = (releases + versioned).firstOrNull {
        index.matches(it.obj("artifacts").obj("index.html"))
    }

    // Factory profiles match on the exact index file; otherwise fall back to versioned profiles matched by content hashes.
    private fun known(source: LegacyFirmwareSnapshot): JsonObject? {
        factory.firstOrNull { entry ->
            source.product == entry.text("product") &&
                source.oemVersion == entry.text("oemVersion") &&
                source.chip in entry.strings("chips") &&
                source.index.bytes == entry.number("indexBytes") &&
                source.index.sha256.equals(entry.text("indexSha256"), ignoreCase = true)
        }?.let { return it }
        return versioned.firstOrNull {
            source.product == it.text("product") &&
                source.chip in it.strings("chips") &&
                source.index.matches(it.obj("artifacts").obj("index.html")) &&
                source.core?.matches(it.obj("artifacts").obj("core.bin")) == true &&
                source.fullStream?.matches(it.obj("artifacts").obj("core.full.lzma")) == true
        }
    }

    /**
     * Precedence runs: matched profile, then content match, then reportedVersion prefixed with V
     * (for example "1.2" gives "V1.2"), then the uppercased oemVersion if releaseNumber accepts
     * it. An empty catalog version falls through to the next source.
     */
    fun version(source: LegacyFirmwareSnapshot): String? {
        known(source)?.text("version")?.takeIf(String::isNotEmpty)?.let { return it }
        val fromContent = content(source.index)?.text("version")?.takeIf(String::isNotEmpty)
        if (fromContent != null) return fromContent
        source.reportedVersion?.let { return "V$it" }
        val version = source.oemVersion.trim().uppercase()
        return version.takeIf { FirmwarePolicy.releaseNumber(it) != null }
    }

    fun classify(source: LegacyFirmwareSnapshot): FirmwareVersionVerdict {
        version(source)?.let {
            val generation = if (FirmwarePolicy.requiresForcedUpgrade(it)) FirmwareGeneration.LEGACY else FirmwareGeneration.SUPPORTED
            return FirmwareVersionVerdict(generation, it)
        }
        val oemVersion = source.oemVersion.trim()
        // Fallback for unmatched firmware: "0120" gives LEGACY with "0120", while "000", "" or
        // "1.2" give UNKNOWN, because the regex needs at least one digit and digits only.
        return if (oemVersion.length <= 64 && oemVersion.matches(Regex("[0-9]+")) && oemVersion.any { it != '0' }) {
            FirmwareVersionVerdict(FirmwareGeneration.LEGACY, oemVersion)
        } else {
            FirmwareVersionVerdict(FirmwareGeneration.UNKNOWN)
        }
    }

    fun generation(source: LegacyFirmwareSnapshot): FirmwareGeneration = classify(source).generation

    fun isLegacy(source: LegacyFirmwareSnapshot): Boolean = generation(source) == FirmwareGeneration.LEGACY

    fun target(bytes: ByteArray): FirmwareRelease {
        // The manifest is read twice: once as a raw object for the latest, package and
        // compatibility fields, and once decoded into FirmwareManifest for release().
        val manifestRoot = FirmwarePolicy.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        val manifest = FirmwarePolicy.json.decodeFromJsonElement(FirmwareManifest.serializer(), manifestRoot)
        val release = manifest.release() ?: hotspotFailure("暂时没有可用更新")
        val catalog = release(release.packageInfo.sha256)
        val latest = manifestRoot.obj("latest")
        val packageObj = latest.obj("package")
        val universal = packageObj.obj("universal_layout_v1")
        if (release.reportedVersion != catalog.text("version") ||
            latest.text("edition") != "INTL" ||
            latest.obj("compatibility").text("edition") != "INTL" ||
            release.packageInfo.size != catalog.number("bytes") ||
            packageObj.text("filename") != catalog.text("filename") ||
            release.packageInfo.url != "https://${URI(FirmwarePolicy.ORIGIN).authority}/firmware/y02/files/${catalog.text("filename")}" ||
            universal.text("protocol") != "romfs-superblock-autoselect-v1" ||
            !universal.text("package_sha256").equals(release.packageInfo.sha256, ignoreCase = true) ||
            catalog.strings("layouts").any { it !in universal.strings("supported_layouts") } ||
            catalog.strings("layouts").any { it !in latest.obj("compatibility").strings("supported_layouts") }
        ) {
            throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        }
        return release
    }

    internal fun verifyDownload(bytes: ByteArray, target: FirmwareRelease): FirmwarePackageValidator.Approval {
        // The hash lookup runs before the validator, so an uncatalogued package fails before its
        // bytes are examined.
        val catalog = release(target.packageInfo.sha256)
        val approval = packageValidator.verify(bytes, target)
        // The approval must agree with the catalog entry's version, bytes, canonicalSha256 and
        // layouts values, or COMPATIBILITY is thrown.
        if (approval.v != catalog.text("version") ||
            approval.n != catalog.number("bytes") ||
            !approval.h.equals(catalog.text("canonicalSha256"), ignoreCase = true) ||
            catalog.strings("layouts").any { it !in approval.l }
        ) {
            throw FirmwarePackageException(FirmwarePackageFailure.COMPATIBILITY)
        }
        return approval
    }

    @Throws(FirmwarePackageException::class)
    internal fun admit(
        source: LegacyFirmwareSnapshot,
        target: FirmwareRelease,
        signed: FirmwarePackageValidator.Approval
    ): String? {
        val catalog = release(target.packageInfo.sha256)
        val profile = known(source) ?: hotspotFailure("当前旧固件尚未完成兼容验证，未向设备发送固件。")
        val modernFrom = profile.number("modernFromVersion")
        if (modernFrom != null) {
            // A null release number counts as 0, so any non-negative modernFromVersion stops here.
            // For example, modernFrom 5 with target 7 continues, but modernFrom 7 with target 7
            // stops.
            if (modernFrom >= (FirmwarePolicy.releaseNumber(target.reportedVersion) ?: 0)) {
                hotspotFailure("设备无需升级，未发送固件。")
            }
            if (profile.text("branch") != catalog.text("branch") ||
                modernFrom !in signed.f ||
                !validCode(source.nativeCode) ||
                source.layout !in signed.l
            ) {
                throw FirmwarePackageException(FirmwarePackageFailure.COMPATIBILITY)
            }
        }
        // These checks apply to every profile. Here the layout is checked only when it is
        // non-empty, but the modernFrom branch above requires it even when empty.
        if (source.chip !in signed.c ||
            !catalog.flag("nativeBootDecodersOfflineValidated") ||
            !catalog.strings("layouts").containsAll(profile.strings("coveredPossibleLayouts")) ||
            source.layout.isNotEmpty() && source.layout !in signed.l
        ) {
            throw FirmwarePackageException(FirmwarePackageFailure.COMPATIBILITY)
        }
        // A missing id gives an empty string, not null, because text never returns null.
        return profile.text("id")
    }

    fun installed(source: LegacyFirmwareSnapshot, hash: String, expectedCode: String = ""): Boolean {
        val target = release(hash)
        val artifacts = target.obj("artifacts")
        // An empty expectedCode skips the equality check. nativeUi must be 00000001 followed by
        // one or more ":" plus 8 hex groups, as in "00000001:0A1B2C3D".
        return validCode(source.nativeCode) &&
            (expectedCode.isEmpty() || source.nativeCode == expectedCode) &&
            source.layout in target.strings("layouts") &&
            source.nativeUi.matches(Regex("00000001(?::[0-9a-fA-F]{8})+")) &&
            source.chip in target.strings("chips") &&
            source.index.matches(artifacts.obj("index.html")) &&
            source.core?.matches(artifacts.obj("core.bin")) == true &&
            source.fullStream?.matches(artifacts.obj("core.full.lzma")) == true
    }

    companion object {
        /**
         * The whole string must match, so "YM_0123456789AB" passes, but lowercase hex or extra
         * characters fail.
         */
        fun validCode(value: String): Boolean = Regex("YM_[0-9A-F]{12}").matches(value)
    }
}

/**
 * A missing key, JSON null or non-primitive value gives "", so callers compare with empty strings
 * rather than null.
 */
fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
fun JsonObject.number(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
/**
 * Returning an empty object lets chains such as obj("artifacts").obj("index.html") run without
 * throwing when keys are absent.
 */
fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
fun JsonObject.items(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
/**
 * Nested arrays, objects and JSON nulls are dropped from the resulting list.
 */
fun JsonObject.strings(key: String): List<String> = items(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
/**
 * The Nothing return type lets the call sit after ?: and end an expression with a thrown
 * exception.
 */
fun hotspotFailure(message: String): Nothing = throw FirmwareHotspotException(message)
