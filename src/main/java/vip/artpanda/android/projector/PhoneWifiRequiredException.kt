/*
 * Signals that the phone must join the projector's Wi-Fi, with a fixed user-facing message.
 */
package vip.artpanda.android.projector

class PhoneWifiRequiredException :
    Exception("投影仪已连接 Wi-Fi，请将手机连接到投影仪所在的 Wi-Fi，返回后会自动检查连接。")
