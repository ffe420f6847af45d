/*
 * Image failure kinds, each carrying the user-facing message shown for it.
 */
package vip.artpanda.android.works

enum class ProjectImageError(val message: String) {
    INVALID("无法读取这张图片，请换一张再试。"),
    ENCODING("图片保存失败，请稍后再试。"),
}
