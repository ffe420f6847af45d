/*
 * Reads an image's size and type, then writes a PNG copy of the source using that inspected info.
 */
package vip.artpanda.android.works

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

interface PhotoImageCodec {
    @Throws(FileNotFoundException::class)
    fun inspect(file: File): PhotoImageInfo

    @Throws(IOException::class, PhotoExportException::class)
    fun png(source: File, destination: File, info: PhotoImageInfo)
}
