/*
 * Holds one punch waiting for sync; OfflineQueue keys it by id, and the location fields are
 * optional.
 */
package pt.cubo.access.core

data class PunchDraft(
    val id: String,
    val employeeId: String,
    val action: String,
    val deviceTimestamp: String,
    val confidence: Double,
    val livenessScore: Double,
    val livenessResult: String,
    val eventHash: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
)
