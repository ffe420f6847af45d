package vip.artpanda.android.works

import java.util.UUID

/**
 * Describes a confirmation prompt for archiving one item, deleting one item, or deleting all
 * recently deleted items, and picks the Chinese title, button label and message from the kind. A
 * random UUID id keeps prompts with equal fields distinct.
 */
@ConsistentCopyVisibility
data class ProjectPrompt internal constructor(
    val kind: ProjectPromptKind,
    val owner: ProjectOwner,
    val item: ProjectItem? = null,
    val plan: ProjectDeletionPlan? = null,
    val id: String = UUID.randomUUID().toString()
) {
    val title get() = when (kind) {
        ProjectPromptKind.ARCHIVE -> "移到最近删除？"
        ProjectPromptKind.DELETE -> "彻底删除这幅作品？"
        ProjectPromptKind.DELETE_ALL -> "全部彻底删除？"
    }

    val action get() = when (kind) {
        ProjectPromptKind.ARCHIVE -> "移到最近删除"
        ProjectPromptKind.DELETE -> "彻底删除"
        ProjectPromptKind.DELETE_ALL -> "全部彻底删除"
    }

    val message get() = when (kind) {
        ProjectPromptKind.ARCHIVE -> "《${item?.title}》会从作品列表移出，原文件保留，可在“设置 → 最近删除”恢复。"
        ProjectPromptKind.DELETE -> "《${item?.title}》的本地作品和投影记录将被删除，无法恢复。手机相册中的照片不受影响。"
        // With no plan the count shown is 0.
        ProjectPromptKind.DELETE_ALL -> "将彻底删除 App 最近删除中的 ${plan?.count ?: 0} 幅作品，无法恢复。已保存到系统相册的照片不受影响。"
    }
}
