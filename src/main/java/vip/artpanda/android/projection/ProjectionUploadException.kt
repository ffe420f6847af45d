/*
 * Upload failure naming its kind as message, with optional code and category.
 */
package vip.artpanda.android.projection

public class ProjectionUploadException(
    public val kind: ProjectionUploadError,
    public val code: Long? = null,
    public val category: String = "unspecified",
) : Exception(kind.name)
