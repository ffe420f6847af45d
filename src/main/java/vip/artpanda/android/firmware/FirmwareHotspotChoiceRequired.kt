/*
 * A FirmwareHotspotException with a fixed message asking the user to confirm the projector's Wi-Fi
 * connection method.
 */
package vip.artpanda.android.firmware

internal class FirmwareHotspotChoiceRequired : FirmwareHotspotException(
    "请确认投影仪的 Wi-Fi 连接方式。"
)
