/*
 * Keeps a fixed, ordered table of Chinese text templates, each holding one positional placeholder
 * written as %1\$s, and pairs every template with an Android string resource id from R.string. The
 * backslash only escapes the dollar sign for Kotlin, so the runtime text is %1$s, which
 * java.util.Formatter fills with the first argument. For example, formatting "发现 %1$s 台投影仪" with 3
 * gives "发现 3 台投影仪". The table is private and is read only through AppTextPatterns, while
 * AppStringResources exposes the Map<String, Int> held in appStringResources. Both properties are
 * plain getters with no state of their own, so reading them needs no set-up order.
 */
package vip.artpanda.android.ui

import vip.artpanda.android.R

// Format patterns with a single argument, each paired with the string resource that replaces it.
private val appTextPatterns = listOf(
    AppTextPattern(
        pattern = "目标：%1\$s。当前未确认设备已关机，请仅在实际待机时开机。等待回执最多约 20 秒；不会配网或发送图片。",
        resId = R.string.app_68a2b42a5647,
    ),
    AppTextPattern(
        pattern = "请让手机加入 %1\$s 所在的局域网。设备地址以投影仪显示的 Wi-Fi 网页二维码或设备返回结果为准。",
        resId = R.string.app_4b0754a8f891,
    ),
    AppTextPattern(
        pattern = "将彻底删除 App 最近删除中的 %1\$s 幅作品，无法恢复。已保存到系统相册的照片不受影响。",
        resId = R.string.app_a52fb5701e72,
    ),
    AppTextPattern(
        pattern = "手机当前连接的是 %1\$s，不是这台投影仪的热点。重新连接后，会自动读取设备 Wi-Fi。",
        resId = R.string.app_90a783ec9485,
    ),
    AppTextPattern(
        pattern = "《%1\$s》的本地作品和投影记录将被删除，无法恢复。手机相册中的照片不受影响。",
        resId = R.string.app_ab0ddcbc18ff,
    ),
    AppTextPattern(
        pattern = "《%1\$s》会从作品列表移出，原文件保留，可在“设置 → 最近删除”恢复。",
        resId = R.string.app_a12d3941f2f5,
    ),
    AppTextPattern(
        pattern = "投影仪未能连接网络（返回码 %1\$s）。请检查 2.4GHz 网络和密码。",
        resId = R.string.app_3915ac7ccd2c,
    ),
    AppTextPattern(
        pattern = "请将手机连接到投影仪所在的 Wi-Fi「%1\$s」。切换后会自动重新检查。",
        resId = R.string.firmware_router_wifi_known,
    ),
    AppTextPattern(
        pattern = "暂时未能确认手机是否连接 %1\$s。可重新连接这台设备，或连接后再检查。",
        resId = R.string.app_d093749d6ac5,
    ),
    AppTextPattern(
        pattern = "投影仪没有接受图片（HTTP %1\$s），请检查设备接口状态。",
        resId = R.string.app_e2d6adff33ba,
    ),
    AppTextPattern(
        pattern = "设备未接受画稿（返回码 %1\$s），请检查设备状态和图片格式。",
        resId = R.string.app_e96fc7436b83,
    ),
    AppTextPattern(
        pattern = "目标：%1\$s。将重新核验同一台设备并发送一次关机指令。",
        resId = R.string.app_44bf82ce06e9,
    ),
    AppTextPattern(
        pattern = "正在等待 Wi-Fi「%1\$s」，连上后会自动继续。",
        resId = R.string.firmware_home_late,
    ),
    AppTextPattern(
        pattern = "请确认手机已返回 Wi-Fi「%1\$s」，然后重试。",
        resId = R.string.firmware_home_unavailable,
    ),
    AppTextPattern(
        pattern = "没有发现 %1\$s，请确认这台设备已开机并在附近。",
        resId = R.string.app_36f891daec59,
    ),
    AppTextPattern(
        pattern = "%1\$s\n可查看设备 Wi-Fi，或继续配网",
        resId = R.string.app_203b580212a3,
    ),
    AppTextPattern(
        pattern = "请在 %1\$s 前确认，过期后需要重新验证。",
        resId = R.string.deletion_deadline,
    ),
    AppTextPattern(
        pattern = "暂时无法检查更新（%1\$s），请稍后重试。",
        resId = R.string.app_2b5304e120af,
    ),
    AppTextPattern(
        pattern = "连接 %1\$s，请确认设备已通电并在附近。",
        resId = R.string.app_8cae867c9535,
    ),
    AppTextPattern(
        pattern = "投影仪拒绝了图片分包（代码 %1\$s）。",
        resId = R.string.app_e212742288a8,
    ),
    AppTextPattern(
        pattern = "上次读取：%1\$s · 当前状态待确认",
        resId = R.string.app_eec0309986b3,
    ),
    AppTextPattern(
        pattern = "固件校验通过，可以开始升级到 %1\$s",
        resId = R.string.app_d2b991817659,
    ),
    AppTextPattern(
        pattern = "设备接口返回错误（%1\$s），请重试。",
        resId = R.string.app_d5a4306d1818,
    ),
    AppTextPattern(
        pattern = "%1\$s\n无需输入密码，正在自动连接",
        resId = R.string.app_c5ec37fd57b8,
    ),
    AppTextPattern(
        pattern = "投影仪返回错误代码 %1\$s。",
        resId = R.string.app_ff51983f2d87,
    ),
    AppTextPattern(
        pattern = "升级成功，当前版本 %1\$s",
        resId = R.string.app_75b54b908e41,
    ),
    AppTextPattern(
        pattern = "当前已是 %1\$s，无需升级",
        resId = R.string.firmware_hotspot_up_to_date,
    ),
    AppTextPattern(
        pattern = "版本 %1\$s · 简体中文",
        resId = R.string.app_5e20ba768893,
    ),
    AppTextPattern(
        pattern = "%1\$s\n正在核对当前热点",
        resId = R.string.app_2ad08b1938eb,
    ),
    AppTextPattern(
        pattern = "为 %1\$s 设置新密码。",
        resId = R.string.app_8ec4ec38db4b,
    ),
    AppTextPattern(
        pattern = "发现 %1\$s 台投影仪",
        resId = R.string.app_09827f4d3de9,
    ),
    AppTextPattern(
        pattern = "已保存 %1\$s 幅作品",
        resId = R.string.app_bdc3314e8c4f,
    ),
    AppTextPattern(
        pattern = "是否切换为%1\$s模式？",
        resId = R.string.workbench_projection_confirmation,
    ),
    AppTextPattern(
        pattern = "版本 %1\$s · 英文",
        resId = R.string.app_94924fedcd5c,
    ),
    AppTextPattern(
        pattern = "找到 %1\$s 幅素材",
        resId = R.string.app_68cf7b945e81,
    ),
    AppTextPattern(
        pattern = "投影仪已连接 %1\$s",
        resId = R.string.app_ef7b4b46b1c8,
    ),
    AppTextPattern(
        pattern = "确定关闭“%1\$s”？",
        resId = R.string.app_4880f3b02768,
    ),
    AppTextPattern(
        pattern = "确定打开“%1\$s”？",
        resId = R.string.app_59edde7cf971,
    ),
    AppTextPattern(
        pattern = "蓝牙名称 · %1\$s",
        resId = R.string.app_106520349d0d,
    ),
    AppTextPattern(
        pattern = "预计完成时间：%1\$s",
        resId = R.string.deletion_expected,
    ),
    AppTextPattern(
        pattern = "删除设备 %1\$s",
        resId = R.string.app_d5a7c3ae8a48,
    ),
    AppTextPattern(
        pattern = "可升级至 %1\$s",
        resId = R.string.app_988903d41697,
    ),
    AppTextPattern(
        pattern = "当前版本 %1\$s",
        resId = R.string.firmware_legacy_current_version,
    ),
    AppTextPattern(
        pattern = "选择设备 %1\$s",
        resId = R.string.app_36fd4aff3217,
    ),
    AppTextPattern(
        pattern = "%1\$s 幅作品",
        resId = R.string.app_61aee753abe3,
    ),
    AppTextPattern(
        pattern = "%1\$s秒后重发",
        resId = R.string.app_bfc42eb43405,
    ),
    AppTextPattern(
        pattern = "当前：%1\$s",
        resId = R.string.app_3384174d85e3,
    ),
    AppTextPattern(
        pattern = "连接 %1\$s",
        resId = R.string.app_0da930f3b444,
    ),
    AppTextPattern(
        pattern = "%1\$s 幅",
        resId = R.string.app_38bc916d8a2d,
    ),
    AppTextPattern(
        pattern = "%1\$s校正点",
        resId = R.string.app_b67f36beb64f,
    ),
    AppTextPattern(
        pattern = "选择%1\$s",
        resId = R.string.app_e1da66c19759,
    ),
)

/**
 * A getter with no backing field: every read hands back whatever appStringResources refers to, so
 * all callers share that one map object rather than each receiving a copy. The declared type is
 * the read-only Map interface, so callers cannot add or remove entries through this property. A
 * lookup with a key that has no entry returns null under the standard Map contract, so callers
 * need a fallback for text that is not in the map.
 */
val AppStringResources: Map<String, Int>
    get() = appStringResources

/**
 * Returns the same list instance on every read; it is built once when the file's top-level values
 * are initialised, so its identity and order stay fixed. Order can matter when one template begins
 * another. For example, 连接 %1$s and 连接 %1$s，请确认设备已通电并在附近。 share a start, and the longer one sits
 * earlier, so a caller walking the list and stopping at the first fit reaches it first. Each
 * template consumes exactly one argument: Formatter ignores extra arguments, and formatting with
 * none throws MissingFormatArgumentException.
 */
val AppTextPatterns: List<AppTextPattern>
    get() = appTextPatterns
