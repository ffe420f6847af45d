/*
 * Exception whose user-facing message reports the projector's network-connection return code.
 */
package vip.artpanda.android.projector

internal class LegacyWifiRejected(code: Int) : Exception("投影仪未能连接网络（返回码 $code）。请检查 2.4GHz 网络和密码。")
