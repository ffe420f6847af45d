/*
 * Holds the projector's choice of artwork: local filenames, remote addresses, the selected kind
 * stored as a wire string, and a visibility flag for each kind. It is an immutable data class, so
 * every change returns a copy. `selecting` builds the state from a project. The layer operations
 * change visibility against a list of available layers and try to keep at least one of them
 * visible.
 */
package vip.artpanda.android.projection

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectStoragePolicy

data class ProjectionArtworkSelection(
    val localFilename: String = "",
    val localColorFilename: String = "",
    val localLineArtFilename: String = "",
    val colorAddress: String = "",
    val lineArtAddress: String = "",
    val latestAddress: String = "",
    val selectedKindRaw: String = "color",
    val colorVisible: Boolean = true,
    val lineArtVisible: Boolean = true
) {
    /**
     * Any raw value other than "lineArt" maps to COLOR, including an empty or unknown string.
     */
    val selectedKind: ProjectionLayerKind
        get() = if (selectedKindRaw == "lineArt") ProjectionLayerKind.LINE_ART else ProjectionLayerKind.COLOR

    fun isVisible(kind: ProjectionLayerKind): Boolean =
        if (kind == ProjectionLayerKind.COLOR) colorVisible else lineArtVisible

    private fun visible(kind: ProjectionLayerKind, value: Boolean): ProjectionArtworkSelection =
        if (kind == ProjectionLayerKind.COLOR) copy(colorVisible = value) else copy(lineArtVisible = value)

    /**
     * Selecting a layer also makes its kind visible.
     */
    fun selectLayer(layer: ProjectionArtworkLayer): ProjectionArtworkSelection =
        visible(layer.kind, true).copy(selectedKindRaw = wire(layer.kind))

    fun toggleLayer(
        layer: ProjectionArtworkLayer,
        available: List<ProjectionArtworkLayer>
    ): ProjectionArtworkSelection {
        // A kind that is not in `available` cannot be toggled, so the state stays unchanged.
        if (available.none { it.kind == layer.kind }) return this
        val currentlyVisible = isVisible(layer.kind)
        // Only available kinds are counted. For example, if COLOR is visible and LINE_ART is
        // hidden, hiding COLOR returns this unchanged, so the last visible layer cannot be hidden.
        if (currentlyVisible && available.count { isVisible(it.kind) } <= 1) return this

        val next = visible(layer.kind, !currentlyVisible)
        // Showing a layer selects it. Hiding an unselected layer keeps the current selection.
        // Hiding the selected layer moves the selection to the first other available layer that is
        // still visible, or keeps it if there is none.
        val nextSelected = when {
            !currentlyVisible -> layer.kind
            selectedKind != layer.kind -> selectedKind
            else -> available.firstOrNull { it.kind != layer.kind && next.isVisible(it.kind) }?.kind ?: selectedKind
        }
        return next.copy(selectedKindRaw = wire(nextSelected))
    }

    fun ensuringVisibleLayer(available: List<ProjectionArtworkLayer>): ProjectionArtworkSelection {
        // Nothing changes when a plain local file is set, when there are no layers, or when some
        // available layer is already visible. Otherwise the selected kind is preferred, then the
        // first available layer.
        if (localFilename.isNotEmpty() || available.isEmpty() || available.any { isVisible(it.kind) }) return this
        val fallback = available.firstOrNull { it.kind == selectedKind }?.kind ?: available.first().kind
        return visible(fallback, true)
    }

    fun selecting(project: ProjectItem): ProjectionArtworkSelection {
        ProjectStoragePolicy.validate(project)
        // `require` throws IllegalArgumentException for an archived project.
        require(project.archivedAt == null)
        // A project not generated by AI drops all layer data and hides both kinds. It keeps the
        // old localFilename when the project has no image filename, and clears latestAddress only
        // when the project has one.
        if (!project.generatedByAI) {
            return copy(
                localFilename = project.imageFilename ?: localFilename,
                localColorFilename = "",
                localLineArtFilename = "",
                colorAddress = "",
                lineArtAddress = "",
                latestAddress = if (project.imageFilename == null) latestAddress else "",
                selectedKindRaw = "color",
                colorVisible = false,
                lineArtVisible = false
            )
        }

        // Null or unparseable URLs become empty strings.
        val color = validAddress(project.colorImageURL).orEmpty()
        val lineArt = validAddress(project.lineArtImageURL).orEmpty()
        // COLOR is chosen when a color URL or filename exists, even if that URL failed validation.
        val kind = when {
            project.colorImageURL != null || project.colorImageFilename != null -> ProjectionLayerKind.COLOR
            else -> ProjectionLayerKind.LINE_ART
        }
        return ProjectionArtworkSelection(
            localColorFilename = project.colorImageFilename.orEmpty(),
            localLineArtFilename = project.lineArtImageFilename.orEmpty(),
            colorAddress = color,
            lineArtAddress = lineArt,
            latestAddress = if (kind == ProjectionLayerKind.COLOR) color else lineArt,
            selectedKindRaw = wire(kind),
            colorVisible = color.isNotEmpty() || project.colorImageFilename != null,
            lineArtVisible = lineArt.isNotEmpty() || project.lineArtImageFilename != null
        )
    }

    companion object {
        /**
         * This is the inverse of `selectedKind`: "color" for COLOR and "lineArt" for LINE_ART.
         */
        fun wire(kind: ProjectionLayerKind): String = if (kind == ProjectionLayerKind.COLOR) "color" else "lineArt"

        /**
         * A non-empty value is accepted if `java.net.URI` parses it or OkHttp parses it as an HTTP
         * URL. Null or empty input returns null.
         */
        internal fun validAddress(value: String?): String? =
            value?.takeIf { it.isNotEmpty() && (runCatching { URI(it) }.isSuccess || it.toHttpUrlOrNull() != null) }
    }
}
