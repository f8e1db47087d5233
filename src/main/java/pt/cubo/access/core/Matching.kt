/*
 * Turns face embeddings into identity decisions. scoreGallery scores each gallery entry by cosine
 * similarity to a probe. readFace and decideMatch take the top candidate and its lead over the
 * runner-up, and confirmFace accepts an identity from the latest one or two reads.
 * combineEmbeddings averages several samples into one unit-length template.
 */
package pt.cubo.access.core

/**
 * Divides by the Euclidean norm, so [3,4] becomes [0.6,0.8]; an all-zero vector uses a norm of 1.0
 * and comes back as zeros instead of NaN.
 */
fun l2normalize(vector: DoubleArray): DoubleArray {
    val norm = kotlin.math.sqrt(vector.sumOf { it * it }).takeIf { it > 0.0 } ?: 1.0
    return DoubleArray(vector.size) { vector[it] / norm }
}

fun cosineSimilarity(left: DoubleArray, right: DoubleArray): Double {
    var dot = 0.0
    var leftNorm = 0.0
    var rightNorm = 0.0
    // Only the shared prefix is compared, so a longer vector's extra entries are ignored.
    val count = minOf(left.size, right.size)
    for (index in 0 until count) {
        dot += left[index] * right[index]
        leftNorm += left[index] * left[index]
        rightNorm += right[index] * right[index]
    }
    // A zero vector has no direction, so this returns 0.0 instead of dividing by zero.
    if (leftNorm == 0.0 || rightNorm == 0.0) return 0.0
    return dot / (kotlin.math.sqrt(leftNorm) * kotlin.math.sqrt(rightNorm))
}

fun scoreGallery(probe: DoubleArray, gallery: List<Pair<String, DoubleArray>>): List<ScoredCandidate> {
    val probeNormalized = l2normalize(probe)
    return gallery.map { (employeeId, embedding) ->
        ScoredCandidate(
            employeeId = employeeId,
            score = cosineSimilarity(probeNormalized, l2normalize(embedding)),
        )
    }
}

fun readFace(combined: List<ScoredCandidate>, frames: List<List<ScoredCandidate>>): FaceRead {
    val ranked = combined.sortedByDescending { it.score }
    // With no candidates the read has no employee, scores of -1.0 and no agreement, so firm
    // rejects it.
    val best = ranked.firstOrNull() ?: return FaceRead(null, -1.0, -1.0, false)
    // -1.0 is the lowest cosine value and stands in when only one candidate exists.
    val second = ranked.getOrNull(1)?.score ?: -1.0
    // Every single frame must rank the same employee first; an empty frame counts as disagreement.
    val agreement = frames.all { frame -> frame.maxByOrNull { it.score }?.employeeId == best.employeeId }
    return FaceRead(best.employeeId, best.score, second, agreement)
}

fun confirmFace(reads: List<FaceRead>): String? {
    val last = reads.lastOrNull() ?: return null
    // One strong read is enough, for example a score of 0.80 against a runner-up of 0.55 (gap
    // 0.25).
    if (last.firm(minimum = 0.72, margin = 0.20)) {
        return last.employeeId
    }
    // A weaker read is accepted only when the two latest reads agree on the same employee.
    val previous = reads.getOrNull(reads.size - 2) ?: return null
    return if (
        last.firm(minimum = 0.62, margin = 0.15) &&
        previous.firm(minimum = 0.62, margin = 0.15) &&
        last.employeeId == previous.employeeId
    ) {
        last.employeeId
    } else {
        null
    }
}

/**
 * Both limits are inclusive, and a read with no employee or split frames never counts as firm.
 */
private fun FaceRead.firm(minimum: Double, margin: Double): Boolean {
    return employeeId != null && framesAgree && score >= minimum && gap >= margin
}

fun decideMatch(scores: List<ScoredCandidate>, threshold: Double, margin: Double): MatchResult {
    val ranked = scores.sortedByDescending { it.score }
    // An empty list gives NO_MATCH with only the decision set.
    if (ranked.isEmpty()) return MatchResult(MatchDecision.NO_MATCH)
    val best = ranked[0]
    val second = ranked.getOrNull(1)?.score ?: -1.0
    return when {
        // The threshold is checked first, so a low best score is NO_MATCH whatever its lead.
        best.score < threshold -> MatchResult(MatchDecision.NO_MATCH, null, best.score, second)
        // The margin applies only when a runner-up exists; 0.81 against 0.78 with a margin of 0.05
        // leaves a lead of 0.03, which is UNCERTAIN.
        ranked.size > 1 && (best.score - second) < margin ->
            MatchResult(MatchDecision.UNCERTAIN, null, best.score, second)
        else -> MatchResult(MatchDecision.MATCH, best.employeeId, best.score, second)
    }
}

fun combineEmbeddings(samples: List<DoubleArray>): DoubleArray {
    if (samples.isEmpty()) return DoubleArray(0)
    // The first sample sets the length; shorter samples are padded with 0.0 and longer ones are
    // cut off.
    val length = samples[0].size
    val sum = DoubleArray(length)
    samples.forEach { sample ->
        val normalized = l2normalize(sample)
        for (index in 0 until length) sum[index] += normalized.getOrElse(index) { 0.0 }
    }
    val averaged = DoubleArray(length) { sum[it] / samples.size }
    // Averaging shrinks the length, so the result is normalized again to unit length.
    return l2normalize(averaged)
}
