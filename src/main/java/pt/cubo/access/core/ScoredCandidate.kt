/*
 * Pairs an employee id with its similarity score.
 */
package pt.cubo.access.core

data class ScoredCandidate(val employeeId: String, val score: Double)
