package pt.cubo.access.ui

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Um retrato do rosto: o [bitmap], os pontos do rosto e a caixa da cara ([faceBox]).
 */
data class FaceShot(
    val bitmap: Bitmap,
    val points: FloatArray,
    val faceBox: Rect,
)
