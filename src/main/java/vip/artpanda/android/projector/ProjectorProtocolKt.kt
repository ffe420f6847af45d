/*
 * Reads a byte as unsigned 0..255, so (-1).toByte() gives 255.
 */
@file:JvmName("ProjectorProtocolKt")

package vip.artpanda.android.projector

fun Byte.unsigned(): Int = toInt().and(0xff)
