/*
 * Fixed set of failure kinds; GalleryException uses each constant's text as its exception message.
 */
package vip.artpanda.android.inspiration

/** 面向界面的固定错误种类及其提示文字。 */
internal enum class GalleryError(val text: String) {
    INVALID_RESPONSE("图库数据暂时无法读取，请刷新后重试。"),
    INVALID_QUERY("请检查筛选条件，搜索词最多 128 个字符。"),
    INVALID_IMAGE("这张图片暂时无法读取，请稍后重试。"),
    DOWNLOAD_FAILED("图片加载失败，请检查网络后重试。"),
    UNAVAILABLE("这幅素材已下架或不存在，请刷新图库。"),
}
