/*
 * Lists the two power commands a projector can be sent.
 */
package vip.artpanda.android.projector

enum class PowerControlAction { ON, OFF }
