package pt.cubo.access.ui

/** Um degrau da sequência; a pose vale quando o yaw e o pitch estão dentro dos limites. */
data class EnrollPose(
    val label: String,
    val instruction: String,
    val arrow: String,
    val minYaw: Float,
    val maxYaw: Float,
    val minPitch: Float,
    val maxPitch: Float,
) {
    /**
     * Bounds are inclusive at both ends; a NaN yaw or pitch never holds.
     */
    fun holds(yaw: Float, pitch: Float): Boolean =
        yaw in minYaw..maxYaw && pitch in minPitch..maxPitch
}
