package vip.artpanda.android.projection

/** The pixel buffer handed to an artwork effect has an unsupported size. */
internal class ProjectionArtworkEffectException : Exception()
