/*
 * Immutable update snapshot of phase text, percent and detail, starting idle at zero.
 */
package pt.cubo.access

data class UpdateStatus(val phase: String = "idle", val percent: Int = 0, val detail: String = "")
