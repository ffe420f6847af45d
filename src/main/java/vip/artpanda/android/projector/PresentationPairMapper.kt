/*
 * Pairs the device's searchVisible flag with whether the Wi-Fi page is anything but CLOSED.
 */
package vip.artpanda.android.projector

internal class PresentationPairMapper { operator fun invoke(addition: DeviceAdditionState, device: DeviceUiState, page: WifiPage): Pair<Boolean, Boolean> = device.searchVisible to (page != WifiPage.CLOSED) }
