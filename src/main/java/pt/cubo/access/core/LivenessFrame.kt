package pt.cubo.access.core

/** Medição por imagem. Coordenadas normalizadas 0..1. */
data class LivenessFrame(
    val faceAreaRatio: Double, // área da face / área do frame
    val eyesOpen: Double,      // 0..1 (probabilidade de olhos abertos)
    val yaw: Double,
    val pitch: Double,
    val blurVariance: Double,  // nitidez
    val centerX: Double,       // centro da face normalizado
    val centerY: Double,
)
