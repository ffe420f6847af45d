package vip.artpanda.android.firmware

internal enum class FirmwareGeneration {
    UNKNOWN,
    LEGACY,
    SUPPORTED
}
