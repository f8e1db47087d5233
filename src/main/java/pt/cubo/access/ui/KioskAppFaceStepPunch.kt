/*
 * Records a face punch for an identified employee by passing the id, display name and match score
 * from the identify reply to storePunch, together with the portrait and the kiosk settings.
 */
package pt.cubo.access.ui

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

internal class KioskAppFaceStepPunch(
    private val session: DeviceSession,
    private val queue: OfflineQueue,
    private val employee: JSONObject,
    private val punchAction: String,
    private val options: TabletOptions,
    private val context: Context,
    private val portrait: Bitmap?,
    private val body: JSONObject,
) : suspend (CoroutineScope) -> PunchCard? {

    override suspend fun invoke(scope: CoroutineScope): PunchCard? {
        // getString throws when the id is missing, unlike the opt reads of the name and score.
        val id = employee.getString("id")
        return storePunch(session, queue, id, employee.optString("displayName"), punchAction, "face", options, context, portrait, body.optDouble("score"))
    }
}
