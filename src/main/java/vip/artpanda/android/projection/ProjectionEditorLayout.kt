/*
 * Computes the editor's vertical and horizontal sizing from the viewport. resolve adds the bottom
 * inset to the available height and checks breakpoints: total at most 650 is low, at most 470 is
 * short, and width at most 350 is narrow. It then splits what remains below the header and
 * metadata between the preview, which targets 280, and the controls, which target their natural
 * content height. When both don't fit, they shrink toward per-breakpoint minimums, and controls
 * are mapped back into availableHeight by removing the inset.
 */
package vip.artpanda.android.projection

/**
 * previewHeight plus controlsHeight always equals availableHeight minus headerHeight and
 * metadataHeight.
 */
internal data class ProjectionEditorLayout(
    val headerHeight: Double,
    val metadataHeight: Double,
    val horizontalPadding: Double,
    val headerSpacing: Double,
    val cornerToolSpacing: Double,
    val previewVerticalPadding: Double,
    val previewHeight: Double,
    val controlsHeight: Double,
    val controlsTopPadding: Double,
    val controlsBottomPadding: Double,
    val showsHint: Boolean,
) {
    companion object {
        /**
         * Returns 207 when expanded and 65 when collapsed.
         */
        fun sectionHeight(expanded: Boolean): Double =
            (if (expanded) 154.0 else 12.0) + 53.0

        fun resolve(
            width: Double,
            availableHeight: Double,
            bottomInset: Double,
            expanded: Boolean,
            extraControlsHeight: Double = 0.0,
        ): ProjectionEditorLayout {
            // NaN, infinite or negative inputs become zero, so they never reach the sizing
            // arithmetic.
            val safeAvailableHeight = finiteNonNegative(availableHeight)
            val safeInset = finiteNonNegative(bottomInset)
            val totalHeight = safeAvailableHeight + safeInset
            val lowViewport = totalHeight <= 650.0
            val shortViewport = totalHeight <= 470.0
            // A non-finite width never counts as narrow.
            val narrowViewport = width.isFinite() && width <= 350.0

            val headerHeight = minOf(if (lowViewport) 52.0 else 56.0, safeAvailableHeight)
            // Metadata gets only what the header leaves, so header plus metadata never exceeds
            // availableHeight.
            val metadataHeight = minOf(44.0, maxOf(0.0, safeAvailableHeight - headerHeight))
            val previewVerticalPadding = if (shortViewport) 8.0 else if (lowViewport) 12.0 else 16.0
            val controlsTopPadding = if (lowViewport) 8.0 else 10.0
            // Keeps at least 24 below the controls, or 12 beyond the system inset if that is
            // larger.
            val controlBottomInset = maxOf(24.0, 12.0 + safeInset)
            val minimumPreviewHeight = when {
                shortViewport -> 120.0
                lowViewport -> 140.0
                else -> 160.0
            }
            val minimumControlsHeight = if (shortViewport) 96.0 else if (lowViewport) 124.0 else 148.0
            val finiteExtraControlsHeight = finiteNonNegative(extraControlsHeight)
            // The 34 part is dropped on short viewports.
            val naturalControlsHeight = 1.0 + controlsTopPadding +
                (if (shortViewport) 0.0 else 34.0) + 52.0 + sectionHeight(expanded) +
                finiteExtraControlsHeight + controlBottomInset
            val targetControlsHeight = minOf(
                maxOf(minimumControlsHeight, naturalControlsHeight),
                324.0 + controlBottomInset,
            )

            val middleHeight = maxOf(0.0, totalHeight - headerHeight - metadataHeight)
            val targetPreviewHeight = 280.0
            // When preview and controls don't fit, shrink both in proportion to their flexible parts.
            val controlsHeight = if (middleHeight < targetPreviewHeight + targetControlsHeight) {
                // Flexibility is the height minus its fixed paddings, floored at 1 so the shares
                // below never divide by zero.
                val previewFlexibility = maxOf(1.0, targetPreviewHeight - previewVerticalPadding * 2.0)
                val controlsFlexibility = maxOf(
                    1.0,
                    targetControlsHeight - controlsTopPadding - controlBottomInset - 1.0,
                )
                // Example: total 600, expanded, zero inset gives middle 504 and target 326.
                // Overflow is 102, split 256:293, so controls become about 271.6.
                val overflow = targetPreviewHeight + targetControlsHeight - middleHeight
                val previewReduction = overflow * previewFlexibility /
                    (previewFlexibility + controlsFlexibility)
                val controlsReduction = overflow * controlsFlexibility /
                    (previewFlexibility + controlsFlexibility)
                val lowerPreviewHeight = targetPreviewHeight - previewReduction
                val lowerControlsHeight = targetControlsHeight - controlsReduction
                when {
                    // If even both minimums don't fit, controls keep their minimum, capped at
                    // middleHeight, and the preview takes whatever is left.
                    middleHeight < minimumPreviewHeight + minimumControlsHeight -> {
                        minOf(minimumControlsHeight, middleHeight)
                    }
                    // Holds the preview at its minimum and gives the controls the rest.
                    lowerPreviewHeight < minimumPreviewHeight -> middleHeight - minimumPreviewHeight
                    else -> maxOf(minimumControlsHeight, lowerControlsHeight)
                }
            } else {
                targetControlsHeight
            }
            // The inset is part of totalHeight but not availableHeight, so it is subtracted here.
            val nativeControlsHeight = minOf(
                maxOf(0.0, controlsHeight - safeInset),
                maxOf(0.0, safeAvailableHeight - headerHeight - metadataHeight),
            )
            // The bottom padding is reduced by the inset, so that inset plus padding still equals
            // controlBottomInset.
            return ProjectionEditorLayout(
                headerHeight = headerHeight,
                metadataHeight = metadataHeight,
                horizontalPadding = if (narrowViewport) 14.0 else 20.0,
                headerSpacing = if (narrowViewport) 2.0 else 6.0,
                cornerToolSpacing = if (narrowViewport) 12.0 else 20.0,
                previewVerticalPadding = previewVerticalPadding,
                previewHeight = maxOf(
                    0.0,
                    safeAvailableHeight - headerHeight - metadataHeight - nativeControlsHeight,
                ),
                controlsHeight = nativeControlsHeight,
                controlsTopPadding = controlsTopPadding,
                controlsBottomPadding =
                    maxOf(0.0, controlBottomInset - safeInset),
                showsHint = !shortViewport,
            )
        }

        private fun finiteNonNegative(value: Double): Double =
            if (value.isFinite()) maxOf(0.0, value) else 0.0
    }
}
