package vip.artpanda.android.projector

/** Identity did not match the confirmed target, so no scan command was sent. */
class WifiIdentityMismatch : Exception(WifiListFailure.IDENTITY_MISMATCH.detail)
