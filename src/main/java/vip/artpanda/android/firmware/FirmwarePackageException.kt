/*
 * Carries a firmware package failure kind, using that kind's description as the exception message.
 */
package vip.artpanda.android.firmware

class FirmwarePackageException(val kind: FirmwarePackageFailure) : Exception(kind.description)
