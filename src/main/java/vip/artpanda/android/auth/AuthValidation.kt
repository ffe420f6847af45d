/*
 * Checks email-form input in a fixed order and returns the first failing field with its message,
 * or null when every check passes.
 */
package vip.artpanda.android.auth

internal object AuthValidation {
  fun email(value: String): ValidationFailure? = when {
    value.trim().isEmpty() -> ValidationFailure(AuthField.EMAIL, "请输入邮箱")
    !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(value.trim()) ->
      ValidationFailure(AuthField.EMAIL, "请输入有效的邮箱地址")
    else -> null
  }

  fun submit(
    mode: EmailMode,
    email: String,
    password: String,
    confirmation: String,
    code: String,
    challenge: EmailChallenge?,
    resettingPassword: Boolean,
  ): ValidationFailure? {
    email(email)?.let { return it }
    if (mode != EmailMode.SIGN_IN) {
      // A code counts only if its challenge was issued for this exact trimmed email, so editing
      // the email afterwards fails here.
      if (challenge?.email != email.trim()) return ValidationFailure(AuthField.CODE, "请先获取当前邮箱的验证码")
      if (!code.matches(Regex("^[0-9]{6}$"))) return ValidationFailure(AuthField.CODE, "请输入6位数字验证码")
    }
    // A reset before the password step needs only email and code.
    if (mode == EmailMode.RESET && !resettingPassword) return null
    if (password.isEmpty()) {
      return ValidationFailure(AuthField.PASSWORD, if (resettingPassword) "请输入新密码" else "请输入密码")
    }
    // Sign-in accepts any non-empty password; the length cap and confirmation apply only in other
    // modes.
    if (mode != EmailMode.SIGN_IN) {
      if (password.length > 128) return ValidationFailure(AuthField.PASSWORD, "密码最多 128 个字符")
      if (confirmation.isEmpty()) return ValidationFailure(AuthField.CONFIRMATION, "请再次输入密码")
      if (confirmation != password) return ValidationFailure(AuthField.CONFIRMATION, "两次输入的密码不一致")
    }
    return null
  }
}
