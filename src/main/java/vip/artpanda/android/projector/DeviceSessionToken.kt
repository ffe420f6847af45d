package vip.artpanda.android.projector

/** One immutable account/generation; equality is part of the ownership check. */
data class DeviceSessionToken(val accountSession: String, val generation: Long)
