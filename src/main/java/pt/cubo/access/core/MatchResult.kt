/*
 * Carries a decision plus optional employee id and scores, defaulting to null.
 */
package pt.cubo.access.core

data class MatchResult(
    val decision: MatchDecision,
    val employeeId: String? = null,
    val score: Double? = null,
    val secondScore: Double? = null,
)
