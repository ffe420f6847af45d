/*
 * Returns the name error first, then the bio error, otherwise null.
 */
package vip.artpanda.android.profile

/** 校验昵称与简介长度。 */
object ProfileValidation {
    fun error(name: String, bio: String): String? =
        when {
            name.length > 16 -> "昵称过长，请缩短后重试。"
            bio.length > 40 -> "简介过长，请缩短后重试。"
            else -> null
        }
}
