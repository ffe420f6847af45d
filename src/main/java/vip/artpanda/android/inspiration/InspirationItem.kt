/*
 * Holds one inspiration gallery entry decoded from snake_case JSON and checks it in three stages:
 * metadata, then image size and dimensions, then the image URL and storage key. validated()
 * returns the same instance so it can follow decoding, and imageIdentity feeds localCatalogId.
 */
package vip.artpanda.android.inspiration

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspirationItem(
    val id: String,
    @SerialName("category_id") val categoryId: String,
    val title: String,
    val keywords: String,
    @SerialName("sort_order") val sortOrder: Int,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("category_name") val categoryName: String,
    @SerialName("image_key") val imageKey: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("image_width") val imageWidth: Int? = null,
    @SerialName("image_height") val imageHeight: Int? = null,
    @SerialName("image_size") val imageSize: Int? = null,
    @SerialName("is_listed") val isListed: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
) {
    /**
     * Joins id and image key with a bar; a missing key becomes empty, so id "7" with no key gives
     * "7|".
     */
    val imageIdentity: String get() = "$id|${imageKey.orEmpty()}"

    // Checks metadata, image dimensions and the https image URL against the gallery policy.
    fun validated(): InspirationItem {
        galleryRequire(InspirationPolicy.validId(id) && InspirationPolicy.validId(groupId) && InspirationPolicy.validId(categoryId) &&
            isListed && InspirationPolicy.validName(title, 128) && keywords.length <= 255 &&
            InspirationPolicy.validName(groupName, 64) && InspirationPolicy.validName(categoryName, 64) &&
            sortOrder in 0..65_535 && createdAt.isNotEmpty() && updatedAt.isNotEmpty())

        // Missing dimensions become 0 so they fail the positive-size condition below.
        val width = imageWidth ?: 0
        val height = imageHeight ?: 0
        // The product is taken as Long, so 50,000 × 50,000 cannot overflow Int before it is
        // compared with the pixel cap.
        galleryRequire(width > 0 && height > 0 && width <= InspirationPolicy.MAX_PIXELS && height <= InspirationPolicy.MAX_PIXELS && width.toLong() * height <= InspirationPolicy.MAX_PIXELS &&
            (imageSize ?: 0) in 1..InspirationPolicy.MAX_IMAGE_BYTES)

        val key = imageKey.orEmpty()
        // An unparsable URL gives null rather than an exception.
        val uri = runCatching { URI(imageUrl.orEmpty()) }.getOrNull()
        // For id 7, key inspiration/7/a.webp passes with URL path /img/inspiration/7/a.webp, since
        // the key has exactly three non-empty segments, no "..", no backslash, and the path ends
        // with "/" plus the key.
        galleryRequire(uri != null && uri.scheme.equals("https", true) && uri.host != null && uri.rawUserInfo == null &&
            uri.rawFragment == null && key.startsWith("inspiration/$id/") &&
            key.split('/').count { it.isNotEmpty() } == 3 && !key.contains("..") && !key.contains('\\') &&
            (uri.path.orEmpty()).endsWith("/$key") &&
            (uri.path.orEmpty()).substringAfterLast('.', "").lowercase() in setOf("png", "jpg", "jpeg", "webp"))
        return this
    }

    val localCatalogId: String get() = "inspiration:${id}:${catalogDigest(imageIdentity)}"
}
