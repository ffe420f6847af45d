package vip.artpanda.android.works

/** Public failure categories are native-Chinese and never contain diagnostic detail. */
enum class PhotoExportError(val message: String) {
    /**
     * The controller pairs only this kind with a settings shortcut.
     */
    PERMISSION_DENIED("请在系统设置中允许 Pixelnest 添加照片，再重新下载。"),
    INVALID_IMAGE("暂时无法读取这张图片，请确认图片可以正常打开后重试。"),
    SAVE_FAILED("图片未能保存到相册，请稍后重试。"),
}
