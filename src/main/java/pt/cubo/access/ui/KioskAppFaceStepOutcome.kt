/*
 * Turns one face capture into a kiosk card, or into nothing yet, for either enrolment or punching.
 * Shots are filtered and encoded, and the capture is released before any request is made. With an
 * enrolment session, photos collect in the shared shots list until every pose is covered and are
 * then uploaded together. Otherwise the photos go to identification, the shared tries counter
 * counts attempts, and a match is handed to the punch step along with the portrait. Null is
 * returned when there is no usable photo, when poses are still missing, or when a miss falls below
 * the retry threshold.
 */
package pt.cubo.access.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

internal class KioskAppFaceStepOutcome(
    private val capture: CapturedFace,
    private val enrollSession: String?,
    private val shots: MutableList<ByteArray>,
    private val session: DeviceSession,
    private val tries: MutableIntState,
    private val queue: OfflineQueue,
    private val punchAction: String,
    private val options: TabletOptions,
    private val context: Context,
) : suspend (CoroutineScope) -> PunchCard? {

    override suspend fun invoke(coroutineScope: CoroutineScope): PunchCard? {
        // Skip shots where the face is narrower than 8% of the frame.
        val usable = capture.shots.filter { shot -> shot.faceBox.width() >= shot.bitmap.width * 0.08 }
        // faceJpeg may return null for a shot, and those shots are dropped, so photos can be
        // shorter than usable.
        val photos = usable.mapNotNull { shot -> faceJpeg(shot) }
        // A punch keeps the largest face as its portrait; enrolment needs none.
        val portrait: Bitmap? = if (enrollSession == null) {
            usable.maxByOrNull { shot -> shot.faceBox.width().toLong() * shot.faceBox.height() }
                ?.let { shot -> facePortrait(shot) }
        } else {
            null
        }
        // The capture is released on every path, after both the photos and the portrait have been
        // taken from it.
        releaseCapture(capture)
        if (photos.isEmpty()) {
            // Every exit that does not pass the portrait to the punch step recycles it first.
            if (portrait != null && !portrait.isRecycled) {
                portrait.recycle()
            }
            return null
        }

        if (enrollSession != null) {
            // Only the first usable photo of each capture is kept, so each capture counts toward
            // one pose.
            shots.add(photos.first())
            // Wait until every enrolment pose has a photo.
            if (shots.size < enrollPoses.size) {
                return null
            }
            val sent = withContext(Dispatchers.IO, KioskAppFaceStepSent(session, shots, enrollSession))
            return plainCard(if (sent.isSuccess) t("face_saved") else serverMessage(sent.exceptionOrNull(), t("face_save_fail")))
        }

        // The counter goes up before the request, so a failed call still counts as a try.
        tries.intValue += 1
        val answer = withContext(Dispatchers.IO, KioskAppFaceStepAnswer(session, photos))
        val error = answer.exceptionOrNull()
        if (error != null) {
            if (portrait != null && !portrait.isRecycled) {
                portrait.recycle()
            }
            return plainCard(serverMessage(error, t("offline_code")))
        }
        val body = answer.getOrThrow()
        val employee = body.optJSONObject("employee")
        if (!body.optBoolean("match") || employee == null) {
            if (portrait != null && !portrait.isRecycled) {
                portrait.recycle()
            }
            // For example, with reason NO_FACE, tries 2 and 3 return null and try 4 shows
            // face_unclear, while any other reason shows a card from try 2 on.
            val reason = body.optString("reason")
            // Report a failure after two tries, or after four when no face was found.
            if (tries.intValue >= 2 && (reason != "NO_FACE" || tries.intValue >= 4)) {
                return plainCard(
                    when (reason) {
                        "UNKNOWN" -> t("face_unknown")
                        "NO_FACE" -> t("face_unclear")
                        else -> t("face_fail")
                    }
                )
            }
            return null
        }
        // Only on a match does the portrait go on unrecycled, together with the full reply for the
        // score.
        return withContext(Dispatchers.IO, KioskAppFaceStepPunch(session, queue, employee, punchAction, options, context, portrait, body))
    }
}
