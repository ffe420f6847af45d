/*
 * Holds Chinese user-facing feedback strings for a cancelled or timed-out Google sign-in, login
 * and request timeouts, and failed account-service requests.
 */
package vip.artpanda.android.auth

object AuthFeedbackMessages {
    /**
     * Stops the linter's line-length rule from flagging this long literal.
     */
    @Suppress("ktlint:standard:max-line-length")
    const val GOOGLE_CANCELLED = "Google 登录已取消，你可以重试或使用邮箱登录。"

    @Suppress("ktlint:standard:max-line-length")
    const val GOOGLE_TIMEOUT = "Google 登录超时，请检查网络后重试，或使用邮箱登录。"

    const val LOGIN_TIMEOUT = "登录超时，请检查网络后重试。"
    const val REQUEST_TIMEOUT = "请求超时，请检查网络后重试。"
    const val REQUEST_FAILED = "账号服务请求失败，请稍后重试。"
}
