package pt.cubo.access.core

/** Resultado da avaliação de prova de vida. */
data class LivenessOutcome(
    val pass: Boolean,
    val score: Double,
    val needsChallenge: Boolean,
    val reasons: List<String>,
    val algorithmVersion: String = "passive-heuristic-v1",
)
