/*
 * Lists Bluetooth readiness states, each paired with a Chinese message for the user.
 */
package vip.artpanda.android.projector

enum class BluetoothAccess(val message: String) { READY(""), PERMISSION_REQUIRED("没有蓝牙权限，请在系统设置中允许 Artpanda 使用蓝牙。"), OFF("蓝牙已关闭。打开蓝牙后即可搜索 YM_ 投影仪。"), LOCATION_OFF("请打开系统定位服务后搜索附近的蓝牙设备。"), UNSUPPORTED("当前设备不支持低功耗蓝牙。") }
