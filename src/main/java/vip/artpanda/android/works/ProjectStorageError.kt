/*
 * Enumerates storage failure kinds, each carrying the user-facing Chinese message that
 * ProjectStorageException passes on as its exception text.
 */
package vip.artpanda.android.works

enum class ProjectStorageError(val message: String) {
    UNAVAILABLE("作品库暂时无法读取或保存，请重试。"),
    INVALID_METADATA("原有作品信息无法完整读取，原文件已保留，请重试。"),
    WRONG_ACCOUNT("账号已切换，请在当前账号重新打开作品。"),
    NEWER_SCHEMA("请使用更新版本的 App 打开这个作品库。"),
    NOT_ARCHIVED("请先将作品移到最近删除，再彻底删除。"),
    DELETED_ARTWORK("这幅作品已经彻底删除。"),
    INSUFFICIENT_SPACE("手机存储空间不足，请清理空间后重试，已有作品仍保留。"),
    MISSING_FILE("作品文件暂时无法读取，请重试。");
}
