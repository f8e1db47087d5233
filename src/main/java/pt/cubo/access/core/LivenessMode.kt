package pt.cubo.access.core

/** Modo de prova de vida. */
enum class LivenessMode { PASSIVE, PASSIVE_WITH_CHALLENGE_FALLBACK, STRICT }
