package pt.cubo.access.ui

/**
 * Um instante de tracking da cara: a caixa ([left]/[top]/[right]/[bottom]), o aspecto,
 * os pontos, a orientação da cabeça e o estado dos olhos.
 */
data class FaceTrack(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val aspect: Float,
    val points: FloatArray? = null,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
    val hold: Float = 0f,
    val blinked: Boolean = false,
    val marks: Int = 0,
    /** -1 quando não há medida do olho. */
    val eyeRight: Float = -1f,
    val eyeLeft: Float = -1f,
)
