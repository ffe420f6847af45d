/*
 * Pairs a photo file with its MIME type for the writer and media store.
 */
package vip.artpanda.android.works

import java.io.File

data class PreparedPhoto(val file: File, val mimeType: String)
