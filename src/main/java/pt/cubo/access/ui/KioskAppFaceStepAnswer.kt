/*
 * Sends a set of face photos to the device identify endpoint with a ten-second timeout and returns
 * the JSON reply, or whatever it throws, as a Result.
 */
package pt.cubo.access.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import pt.cubo.access.device.DeviceSession

internal class KioskAppFaceStepAnswer(
    private val session: DeviceSession,
    private val photos: List<ByteArray>,
) : suspend (CoroutineScope) -> Result<JSONObject> {

    override suspend fun invoke(scope: CoroutineScope): Result<JSONObject> {
        return runCatching {
            session.postPhotos("/api/v1/device/face/identify", photos, timeoutMs = 10000L)
        }
    }
}
