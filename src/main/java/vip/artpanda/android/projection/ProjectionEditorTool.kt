/*
 * Lists the editor's adjustment tools, each with its display title.
 */
package vip.artpanda.android.projection

enum class ProjectionEditorTool(val title: String) {
    SIZE("等比缩放"),
    CORNERS("四角校正"),
    ROTATION("旋转"),
    MIRROR("镜像"),
}
