/*
 * Exception with one fixed, user-facing message; it takes no cause or arguments.
 */
package vip.artpanda.android.auth

class SecureStorageFailure : Exception("无法安全保存或读取登录状态，请解锁手机后重试。")
