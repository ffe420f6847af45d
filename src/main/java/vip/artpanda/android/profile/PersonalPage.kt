/*
 * Lists the personal-center pages, each carrying a fixed Chinese title.
 */
package vip.artpanda.android.profile

enum class PersonalPage(val title: String) {
    EDIT("编辑资料"), ACCOUNT("账户与安全"), LANGUAGE("语言"), HELP("帮助中心"),
    LEGAL("协议与隐私"), TERMS("用户协议"), PRIVACY("隐私政策"), ABOUT("关于 Artpanda"),
    SIGN_OUT("退出登录"), DEVICE_UPDATE("设备版本"),
}
