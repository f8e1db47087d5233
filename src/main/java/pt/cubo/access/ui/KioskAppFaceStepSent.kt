/*
 * Uploads all collected enrolment photos with their session id to the enrolment endpoint, allowing
 * thirty seconds, and returns the reply or the thrown failure as a Result.
 */
package pt.cubo.access.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import pt.cubo.access.device.DeviceSession

internal class KioskAppFaceStepSent(
    private val session: DeviceSession,
    private val shots: List<ByteArray>,
    private val enrollSession: String,
) : suspend (CoroutineScope) -> Result<JSONObject> {

    override suspend fun invoke(scope: CoroutineScope): Result<JSONObject> {
        return runCatching {
            session.postPhotos("/api/v1/device/enrollment/photos", shots.toList(), mapOf("sessionId" to enrollSession), 30000L)
        }
    }
}
