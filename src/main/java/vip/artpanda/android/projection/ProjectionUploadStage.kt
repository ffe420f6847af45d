/*
 * Named steps of a projection upload, from verifying to confirming.
 */
package vip.artpanda.android.projection

public enum class ProjectionUploadStage {
    VERIFYING,
    WAITING,
    UPLOADING,
    CONFIRMING,
}
