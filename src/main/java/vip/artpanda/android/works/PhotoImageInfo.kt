/*
 * Holds an image's pixel width, pixel height and MIME type string.
 */
package vip.artpanda.android.works

data class PhotoImageInfo(val width: Int, val height: Int, val mimeType: String)
