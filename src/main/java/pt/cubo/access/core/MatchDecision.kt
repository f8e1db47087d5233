/*
 * Three match outcomes, including UNCERTAIN alongside MATCH and NO_MATCH.
 */
package pt.cubo.access.core

enum class MatchDecision { MATCH, NO_MATCH, UNCERTAIN }
