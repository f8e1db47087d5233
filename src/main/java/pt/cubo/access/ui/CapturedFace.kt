package pt.cubo.access.ui

import pt.cubo.access.core.LivenessFrame

/**
 * A face de uma tentativa: os fotogramas de vivacidade e as fotos tiradas ([shots]).
 */
data class CapturedFace(
    val frames: List<LivenessFrame>,
    val shots: List<FaceShot>,
)
