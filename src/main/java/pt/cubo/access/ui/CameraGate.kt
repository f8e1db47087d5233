/*
 * Keeps camera state that carries from one image to the next in plain mutable fields; only
 * delivered is an AtomicBoolean, so it alone can be set atomically across threads.
 */
package pt.cubo.access.ui

import java.util.concurrent.atomic.AtomicBoolean

import pt.cubo.access.core.LivenessFrame

/**
 * O estado que passa de uma imagem da câmara à seguinte, reunido num só sítio.
 */
internal class CameraGate {
    val frames = mutableListOf<LivenessFrame>()

    var blinked = false
    var closedFrames = 0
    var seenResume = 0

    var resume = 0
    /**
     * Starts at -1 so it differs from token's initial 0.
     */
    var seenToken = -1

    var token = 0
    var hold = 0
    var unmeasured = 0

    var sawFace = false
    var lastFaceAt = 0L

    val shots = mutableListOf<FaceShot>()
    var lastShotAt = 0L

    var lookStarted = 0L
    var lookedMs = 0L

    var lookMark = 0L

    var lostLookAt = 0L
    var hits = 0

    var begun = 0L

    var quick = false

    var warmup = 0
    var leaveJpeg: ByteArray? = null
    var onLeave: ((ByteArray) -> Unit)? = null

    val delivered = AtomicBoolean(false)
    /**
     * By default, every yaw and pitch is accepted.
     */
    var accept: (yaw: Float, pitch: Float) -> Boolean = { _, _ -> true }
}
