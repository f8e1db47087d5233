/*
 * Turns the kiosk's face-pass state into a single-argument function, so the camera gate can hand
 * over a CapturedFace without knowing that state. FaceStep builds one on every recomposition and
 * calls it from gateFrame's deliver.
 */
package pt.cubo.access.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pt.cubo.access.core.OfflineQueue
import pt.cubo.access.device.DeviceSession

/**
 * Holds the sixteen values that onFaceCaptured receives in field order. The new capture is passed
 * last, so field order must match that function's parameters.
 */
class FaceCaptureCallback(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val enrollSession: String,
    private val shots: MutableList<ByteArray>,
    private val onDone: (PunchCard) -> Unit,
    private val session: DeviceSession,
    private val tries: MutableIntState,
    private val queue: OfflineQueue,
    private val punchAction: String,
    private val options: TabletOptions,
    private val context: Context,
    private val step: MutableIntState,
    private val coach: MutableState<String>,
    private val retry: MutableIntState,
    private val resume: MutableIntState,
) : (CapturedFace) -> Any? {

    /**
     * The result is the launched Job, or null when a pass is already running or has finished; in
     * that case onFaceCaptured has already recycled the capture's bitmaps.
     */
    override fun invoke(capture: CapturedFace): Any? {
        return onFaceCaptured(scope, busy, finished, enrollSession, shots, onDone, session, tries, queue, punchAction, options, context, step, coach, retry, resume, capture)
    }
}
