package vip.artpanda.android.support

/** A picked or received image that can't be used, with the reason shown to the user. */
class SupportImageFailure(val reason: SupportError) : Exception(reason.name)
