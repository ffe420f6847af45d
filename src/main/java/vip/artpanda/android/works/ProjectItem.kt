/*
 * A serializable record of one project work item, holding its identity, timestamps, flags and
 * optional local image filenames and remote image addresses, with two derived sets of the non-null
 * ones.
 */
package vip.artpanda.android.works

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Only title and type must be given, since the id defaults to a fresh uppercase UUID and createdAt
 * defaults to ProjectDate.now().
 */
@Serializable
data class ProjectItem(
    val id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
    val title: String,
    val type: String,
    val createdAt: Double = ProjectDate.now(),
    val generatedByAI: Boolean = false,
    val projected: Boolean = false,
    val lastProjectedAt: Double? = null,
    val catalogSubjectID: String? = null,
    val imageFilename: String? = null,
    val colorImageFilename: String? = null,
    val lineArtImageFilename: String? = null,
    val colorImageURL: String? = null,
    val lineArtImageURL: String? = null,
    val archivedAt: Double? = null,
    val contentDigest: String? = null
) {
    /**
     * Null fields are dropped and equal names collapse into one entry, so a set built from all
     * nulls is empty.
     */
    val filenames: Set<String> get() = setOfNotNull(imageFilename, colorImageFilename, lineArtImageFilename)
    val remoteAddresses: Set<String> get() = setOfNotNull(colorImageURL, lineArtImageURL)
}
