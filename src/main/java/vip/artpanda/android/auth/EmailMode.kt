package vip.artpanda.android.auth

/** The email sheet's three forms; title heads the sheet. */
enum class EmailMode(val title: String) {
    SIGN_IN("登录"),
    REGISTER("创建账户"),
    RESET("找回密码"),
}
