/*
 * Turns per-frame face measurements into a liveness verdict: averages yield reason codes, the
 * eye-openness range separates blink from spoof, penalties form a score, and the mode combines
 * these with an optional challenge.
 */
package pt.cubo.access.core

import kotlin.math.abs

private fun mean(xs: List<Double>) = if (xs.isEmpty()) 0.0 else xs.sum() / xs.size
private fun variance(xs: List<Double>): Double {
    if (xs.isEmpty()) return 0.0; val m = mean(xs); return xs.sumOf { (it - m) * (it - m) } / xs.size
}

/**
 * Prova de vida PASSIVA heurística. Só usa as medições já extraídas por frame — todos os
 * checks são determinísticos.
 */
fun evaluateLiveness(
    frames: List<LivenessFrame>,
    mode: LivenessMode = LivenessMode.PASSIVE_WITH_CHALLENGE_FALLBACK,
    challengePassed: Boolean = false,
): LivenessOutcome {
    val reasons = mutableListOf<String>()
    // Under three frames fails at once with score 0, requesting a challenge unless mode is
    // PASSIVE.
    if (frames.size < 3) return LivenessOutcome(false, 0.0, mode != LivenessMode.PASSIVE, listOf("INSUFFICIENT_FRAMES"))

    val area = mean(frames.map { it.faceAreaRatio })
    val eyes = mean(frames.map { it.eyesOpen })
    val blur = mean(frames.map { it.blurVariance })
    val yaw = mean(frames.map { abs(it.yaw) })
    val pitch = mean(frames.map { abs(it.pitch) })
    // Sum of the x and y variances of the face centre; a fixed centre gives 0, hence TOO_STILL.
    val motionVar = variance(frames.map { it.centerX }) + variance(frames.map { it.centerY })

    if (area < 0.08) reasons += "TOO_FAR"
    if (area > 0.70) reasons += "TOO_CLOSE"
    if (eyes < 0.35) reasons += "EYES_CLOSED"
    if (blur < 40.0) reasons += "BLURRY"
    if (yaw > 25 || pitch > 25) reasons += "POSE"
    if (motionVar < 1e-6) reasons += "TOO_STILL"      // parado demais → foto estática
    if (motionVar > 0.02) reasons += "TOO_MUCH_MOTION"

    // Presença de piscar (passiva): mínimo de eyes-open <= 0.45 e amplitude (máx - mín) >= 0.35.
    val eyesList = frames.map { it.eyesOpen }
    val blinkDetected = eyesList.any { it <= 0.45 } &&
        ((eyesList.maxOrNull() ?: 0.0) - (eyesList.minOrNull() ?: 1.0)) >= 0.35
    val varianceTooLow = (eyesList.maxOrNull() ?: 0.0) - (eyesList.minOrNull() ?: 0.0) < 0.2
    // Eyes [0.9, 0.3, 0.9] count as a blink; [0.9, 0.85, 0.8] (range 0.1) become PHOTO_SPOOF;
    // [0.9, 0.6, 0.9] become NO_BLINK.
    if (!blinkDetected) reasons += if (varianceTooLow) "PHOTO_SPOOF" else "NO_BLINK"

    // Example: area 0.10, eyes 0.5, blur 90 scores 1 - 0.2 - 0.25 = 0.55, under the 0.62 pass
    // mark.
    var score = 1.0
    if (area < 0.12 || area > 0.55) score -= 0.2
    if (eyes < 0.6) score -= 0.25
    if (blur < 80.0) score -= 0.3
    if ("TOO_STILL" in reasons) score -= 0.45
    if ("TOO_MUCH_MOTION" in reasons) score -= 0.35
    if ("POSE" in reasons) score -= 0.2
    score = score.coerceIn(0.0, 1.0)

    val hardFail = reasons.any { it in setOf("TOO_STILL", "BLURRY", "EYES_CLOSED", "INSUFFICIENT_FRAMES", "PHOTO_SPOOF", "NO_BLINK") }
    val pass = !hardFail && score >= 0.62

    return when (mode) {
        LivenessMode.STRICT -> {
            val p = pass && challengePassed
            // STRICT needs both the passive pass and the challenge; a missing challenge adds
            // CHALLENGE_REQUIRED.
            LivenessOutcome(p, score, needsChallenge = !challengePassed, reasons = if (!challengePassed) reasons + "CHALLENGE_REQUIRED" else reasons)
        }
        LivenessMode.PASSIVE -> LivenessOutcome(pass, score, needsChallenge = false, reasons = reasons)
        LivenessMode.PASSIVE_WITH_CHALLENGE_FALLBACK -> {
            // A passed challenge overrides any passive failure except TOO_STILL if the score
            // reaches 0.4.
            val p = pass || (challengePassed && score >= 0.4 && "TOO_STILL" !in reasons)
            LivenessOutcome(p, score, needsChallenge = !pass, reasons = reasons)
        }
    }
}
