/*
 * Bundles the editor's callbacks into one value; each defaults to a no-op, so a caller can set
 * only the callbacks it handles and the others do nothing.
 */
package vip.artpanda.android.projection

data class ProjectionEditorActions(
    val back: () -> Unit = {},
    val choose: () -> Unit = {},
    val apply: (ProjectionDraftAdjustment) -> Unit = {},
    val tool: (ProjectionEditorTool) -> Unit = {},
    val corner: (Int) -> Unit = {},
    val nudge: (Double, Double) -> Unit = { _, _ -> },
    val begin: () -> Unit = {},
    val end: () -> Unit = {},
    val retry: (Boolean) -> Unit = {},
    val remove: () -> Unit = {},
    val clear: () -> Unit = {},
    val selectLayer: (ProjectionArtworkLayer) -> Unit = {},
    val toggleLayer: (ProjectionArtworkLayer) -> Unit = {},
)
