/*
 * Callable wrapper that passes downloaded bytes and their release to the controller's catalog for
 * verification, returning the catalog's approval unchanged.
 */
package vip.artpanda.android.firmware

internal class SignedDownloadVerifier(
    private val controller: FirmwareHotspotController,
    private val bytes: ByteArray,
    private val release: FirmwareRelease,
) {
    suspend operator fun invoke(): FirmwarePackageValidator.Approval = controller.catalog.verifyDownload(bytes, release)
}
